/*
 * Debounces preference writes: each commit() cancels any pending write and schedules a new one on
 * the dispatcher's task scheduler, so a burst of commits becomes one write delayMillis after the
 * last, while commitSync() writes at once on the calling thread.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;

import ru.pelraro.verify.core.di.MessageDispatcher;

/**
 * Extended preferences editor implemented delayed commit.
 * Changes will be committed after {@link #delayMillis}
 */
public abstract class DelayedSettingsEditor extends BasePreferencesEditor {

    private final MessageDispatcher handler;
    private final int delayMillis;

    /**
     * Calls the base class commit, not the overriding one, so the delayed write does not
     * reschedule itself.
     */
    private final Runnable commitRunnable = new Runnable() {
        @Override
        public void run() {
            DelayedSettingsEditor.super.commit();
        }
    };

    public DelayedSettingsEditor(MessageDispatcher handler, Context context, String name, int delayMillis) {
        super(context, name);
        this.handler = handler;
        this.delayMillis = delayMillis;
    }

    @Override
    public synchronized void commit() {
        handler.getTaskScheduler().removeCallbacks(commitRunnable);
        handler.getTaskScheduler().postDelayed(commitRunnable, delayMillis);
    }

    @Override
    public void commitSync() {
        super.commit();
    }
}
