/*
 * Wraps a ResultReceiver so results posted on the given handler go to a listener that can be
 * swapped. If no listener is set, the result is dropped and an error event is logged under the
 * collector category.
 */
package ru.ok.streamer.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogItem;
import ru.ok.streamer.stats.OneLog.LogCategory;

@SuppressLint("ParcelCreator")
public class ResultCallbackReceiver extends ResultReceiver {

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    private ResultListener listener;

    public ResultCallbackReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The field is copied to a local first, so clearListener running between the null check
        // and the call can't cause a NullPointerException.
        ResultListener listener = this.listener;
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        } else {
            OneLogItem.Builder builder = ru.ok.streamer.stats.OneLog.startEvent(LogCategory.COLLECTOR, "error");
            builder.setCustom("param", "app.results.receiver.ignored");
            OneLog.log(builder.build());
        }
    }

    public void clearListener() {
        listener = null;
    }
}
