/*
 * Callbacks a shift-test controller uses to update its screen, plus the Context it needs.
 */
package ru.ok.streamer.ui.karaoke.shift;

import android.content.Context;

public interface ShiftTestView {
    void setStartEnabled(boolean enabled);
    void showTestRunning();
    void showMessage(String message);
    void showTestFinished();
    Context getContext();
}
