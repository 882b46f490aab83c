/*
 * A ResultReceiver that passes each result to a listener that can be swapped out. When no listener
 * is set, it records an error event instead.
 */
package ru.ok.streamer.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import ru.ok.android.onelog.OneLog;

public class AppResultReceiver extends ResultReceiver {
    private ResultListener listener;

    public interface ResultListener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public AppResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The field is read once, so a clearListener call on another thread cannot null it between
        // the check and the call.
        ResultListener current = listener;
        if (current != null) {
            current.onReceiveResult(resultCode, resultData);
        } else {
            // With no listener the result is dropped, and the "app.results.receiver.ignored" error
            // event is logged.
            OneLog.log(ru.ok.streamer.stats.OneLog.startEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "error")
                    .setCustom("param", "app.results.receiver.ignored")
                    .build());
        }
    }
}
