/*
 * Wraps a LoadCallback so that results and errors reported from any thread are posted to the main
 * looper and delivered there. The delegate is read only when the posted task runs, and detach
 * clears it on the main thread, so a delivery still queued at that point is dropped.
 */
package ru.ok.streamer.paging;

import android.os.Handler;
import android.os.Looper;

public class MainThreadCallback<T> implements LoadCallback<T> {
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    private LoadCallback<T> delegate;

    public MainThreadCallback(LoadCallback<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(final T result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(delegate != null)
                    delegate.onSuccess(result);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(delegate != null)
                    delegate.onError(e);
            }
        });
    }

    public void detach() {
        // Detaching from the main thread keeps it ordered with the posted tasks that read
        // delegate.
        if(Looper.myLooper() != Looper.getMainLooper()) throw new RuntimeException("Looper.myLooper() != Looper.getMainLooper()");
        delegate = null;
    }
}
