/*
 * BaseChain completed later by set; subscribe and listen push the handler, and when push returns
 * null the handler runs at once (subscribe) or this chain is returned as the ready link (listen).
 */
package one.transport.c.chain;

final class PendingChain<T> extends BaseChain<T> {

    @Override
    public void subscribe(Handler2<? super T> handler) {
        if (push((Handler2<T>) handler) == null) {
            ((Handler2<T>) handler).accept(this, this);
        }
    }

    @Override
    public Link<T> listen(Handler2<? super T> handler) {
        if (push((Handler2<T>) handler) == null) {
            return this;
        }
        return null;
    }
}
