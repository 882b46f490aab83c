/*
 * Shared tail element used by ChainUtil: subscribe never calls the handler and listen returns
 * null.
 */
package one.transport.c.chain;

final class EmptyChain<T> implements Subscribable<T> {
    static final EmptyChain INSTANCE = new EmptyChain();

    private EmptyChain() {
    }

    @Override
    public void subscribe(Handler2<? super T> handler) {
    }

    @Override
    public Link<T> listen(Handler2<? super T> handler) {
        return null;
    }
}
