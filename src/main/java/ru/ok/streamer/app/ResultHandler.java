/*
 * A ResultReceiver that forwards each result to a swappable listener on the given Handler. When no
 * listener is attached, for example after clearListener, the result is dropped. A OneLog error
 * event with param app.results.receiver.ignored is logged instead.
 */
package ru.ok.streamer.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.stats.StatsLogger;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogItem;

@SuppressLint("ParcelCreator")
public class ResultHandler extends ResultReceiver {

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    private ResultListener listener;

    public ResultHandler(Handler handler) {
        super(handler);
    }

    public void clearListener() {
        this.listener = null;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no listener is attached are not queued; only the stats event
        // records them.
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        } else {
            OneLogItem.Builder builder = StatsLogger.event(StatsLogger.Collector.COLLECTOR, "error");
            builder.put("param", "app.results.receiver.ignored");
            OneLog.log(builder.build());
        }
    }
}
