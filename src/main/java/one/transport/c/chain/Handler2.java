/*
 * Callback that receives a chain element both as a Subscribable source and as its Link.
 */
package one.transport.c.chain;

public interface Handler2<T> {
    void accept(Subscribable<T> input, Link<T> link);
}
