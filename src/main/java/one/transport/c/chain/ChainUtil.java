/*
 * Static helpers that build chains from fixed values, either as ready ValueLink sequences or by
 * completing a pending Settable with a root value and a successor chain.
 */
package one.transport.c.chain;

public class ChainUtil {


    public static <T> Settable<T> newSettable() {
        return new PendingChain<>();
    }

    public static <T> void setChain(Settable<T> chain, Subscribable<T> callback, T root, T... inputs) {
        chain.set(root, chain(callback, inputs));
    }

    public static <T> Subscribable<T> chain(Subscribable<T> callback, T... inputs) {
        // Walks the inputs backwards so they end up in order: inputs a, b with callback c give
        // ValueLink(a, ValueLink(b, c)), and no inputs returns callback itself.
        for (int i = inputs.length - 1; i >= 0; i--) {
            callback = new ValueLink<>(inputs[i], callback);
        }
        return callback;
    }

    public static <T> void setValue(Settable<T> chain, T value) {
        chain.set(value, EmptyChain.INSTANCE);
    }

    public static <T> Subscribable<T> of(T value) {
        return new ValueLink<>(value, EmptyChain.INSTANCE);
    }
}
