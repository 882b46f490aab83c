/*
 * Callback told when the location service client finishes connecting.
 */
package ok.android.utils.location;

public interface LocationConnectionListener {
    void onConnected();
}
