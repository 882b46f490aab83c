/*
 * Callback reporting progress as a current count against a total.
 */
package app.transport.channel;

public interface ProgressListener {
    void onProgress(int current, int total);
}
