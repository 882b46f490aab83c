/*
 * Single-method hook that turns a Response into a Result; submit chains an array of them.
 */
package one.transport.core;

public interface Translator {
    Result translate(Response req);
}
