package ru.pelraro.verify.core.utils.concurrency;

import android.os.Handler;
import android.os.Looper;

/**
 * Delayed and ordered tasks on the dispatcher's thread.
 */
public class TaskScheduler extends Handler {

    public TaskScheduler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
