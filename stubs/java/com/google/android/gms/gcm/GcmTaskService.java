// Stand-in for play-services-gcm (not served): com.google.android.gms.gcm.GcmTaskService. Runs each task
// the stand-in GcmNetworkManager hands it on a worker thread, then stops when none is left.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private int running;

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            stopSelfIfIdle(startId);
            return START_NOT_STICKY;
        }
        final TaskParams params = new TaskParams(intent.getStringExtra(EXTRA_TAG), intent.getBundleExtra(EXTRA_EXTRAS));
        synchronized (this) {
            running++;
        }
        new Thread(() -> {
            try {
                // The value onRunTask returns is dropped, so RESULT_RESCHEDULE and RESULT_FAILURE
                // change nothing here, unlike the library, which reschedules a task that returns
                // RESULT_RESCHEDULE.
                onRunTask(params);
            } finally {
                synchronized (GcmTaskService.this) {
                    running--;
                }
                stopSelfIfIdle(startId);
            }
        }, "gcm-task").start();
        return START_NOT_STICKY;
    }

    private synchronized void stopSelfIfIdle(int startId) {
        if (running == 0) {
            stopSelf(startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
