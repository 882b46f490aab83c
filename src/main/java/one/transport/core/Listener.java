/*
 * Callback that receives the value found for a subscribed key.
 */
package one.transport.core;

public interface Listener<T> {

    void onValue(String key, T value);

}
