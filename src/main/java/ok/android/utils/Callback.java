/*
 * Single-method callback that receives one value of type A.
 */
package ok.android.utils;

public interface Callback<A> {
    void call(A value);
}
