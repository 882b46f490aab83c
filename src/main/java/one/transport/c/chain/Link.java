/*
 * Read side of a chain element: its value and the Subscribable holding what follows it.
 */
package one.transport.c.chain;

public interface Link<T> {

    T getValue();

    Subscribable<T> getNext();
}
