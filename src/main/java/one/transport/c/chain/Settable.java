/*
 * Subscribable whose value and following chain are supplied afterwards through set.
 */
package one.transport.c.chain;

public interface Settable<T> extends Subscribable<T> {

    void set(T value, Subscribable<T> next);
}
