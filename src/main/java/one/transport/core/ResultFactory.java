/*
 * Source of Translator instances, one returned per call to create.
 */
package one.transport.core;

public interface ResultFactory {
    Translator create();
}
