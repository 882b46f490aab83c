/*
 * Marker interface with no methods; the schedulers return their stream objects through it.
 */
package one.transport.core;

public interface StreamHandle {

}
