/*
 * Registration points for Handler2 callbacks; implementations differ in when subscribe calls the
 * handler and whether listen returns a Link or null.
 */
package one.transport.c.chain;

public interface Subscribable<T> {

    void subscribe(Handler2<? super T> handler);

    Link<T> listen(Handler2<? super T> handler);
}
