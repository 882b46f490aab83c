/*
 * Chain element whose value and successor are fixed at construction; subscribe calls the handler
 * immediately on the calling thread with this as source and link, while listen returns this
 * without calling the handler.
 */
package one.transport.c.chain;

final class ValueLink<T> implements Subscribable<T>, Link<T> {

    private T value;
    private Subscribable<T> next;

    public ValueLink(T value, Subscribable<T> next) {
        this.value = value;
        this.next = next;
    }


    @Override
    public void subscribe(Handler2<? super T> handler) {
        ((Handler2<T>) handler).accept(this, this);
    }


    @Override
    public T getValue() {
        return value;
    }

    @Override
    public Subscribable<T> getNext() {
        return next;
    }

    @Override
    public Link<T> listen(Handler2<? super T> handler) {
        return this;
    }
}
