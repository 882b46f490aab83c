/*
 * Tracks whether the soft keyboard is shown in an activity. On every global layout pass of the
 * content view, it measures how much of the root view lies outside the visible window frame after
 * subtracting the system bars and stable bottom insets. The constructor computes the initial state
 * and installs the layout listener. Listeners are told the current state when added and again on
 * each change, and unregisterAll detaches everything.
 */
package ru.ok.streamer.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArraySet;

import ru.ok.android.emoji.ViewInsetsHelper;
import ru.ok.android.emoji.utils.DisplayUtils;
import ru.ok.json2.DebugLog;

public final class KeyboardVisibilityHelper {

    @Nullable
    private final View contentView;

    @Nullable
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public interface KeyboardVisibilityListener {

        void onKeyboardVisibilityChanged(boolean visible);
    }

    private final CopyOnWriteArraySet<KeyboardVisibilityListener> listeners = new CopyOnWriteArraySet<KeyboardVisibilityListener>();
    private final Rect visibleRect = new Rect();
    private boolean keyboardVisible;

    public KeyboardVisibilityHelper(final Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        contentView = decorView.findViewById(android.R.id.content);
        // Without a content view the helper stays inert: no layout listener is installed and the
        // state stays false.
        if (contentView == null) {
            layoutListener = null;
            return;
        }

        // The state is computed before any listener can be added, so addListener reports a
        // measured value.
        updateKeyboardState(activity);

        layoutListener = () -> onLayoutChanged(activity);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void onLayoutChanged(Activity activity) {
        updateKeyboardState(activity);
    }

    public void unregisterAll() {
        if (contentView != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        listeners.clear();
    }

    public void addListener(KeyboardVisibilityListener listener) {
        // A listener that is already present is neither added again nor notified again.
        if (listener != null && listeners.add(listener)) {
            listener.onKeyboardVisibilityChanged(keyboardVisible);
        }
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    private void updateKeyboardState(Activity activity) {
        boolean isKeyboardVisible;

        View rootView = contentView.getRootView();

        boolean isPortrait = DisplayUtils.isPortrait(activity);
        boolean isViewPortrait = rootView.getHeight() > rootView.getWidth();

        if (isPortrait != isViewPortrait) {
            // Orientation is changing, need to wait for this layout event
            return;
        }

        contentView.getWindowVisibleDisplayFrame(visibleRect);

        int keyboardHeight = 0;
        // A non-zero top means the status bar takes space above the visible frame, so its height
        // is counted.
        if (visibleRect.top != 0) {
            keyboardHeight += DisplayUtils.getStatusBarHeight(activity);
        }

        keyboardHeight += DisplayUtils.getNavigationBarHeight(activity);

        keyboardHeight += ViewInsetsHelper.getStableInsetsBottom(rootView);

        // Example: root height 2000, status bar 60, navigation bar 120 and no insets. A visible
        // height of 1820 leaves 0, so the keyboard is hidden; a visible height of 1100 leaves 720,
        // so it is shown.
        keyboardHeight = rootView.getHeight() - keyboardHeight - visibleRect.height();

        isKeyboardVisible = keyboardHeight > 0;

        DebugLog.debug("KeyboardVisibilityHelper update: " + keyboardHeight);

        // Listeners fire only on a change. CopyOnWriteArraySet iterates a snapshot, so a listener
        // may add or remove listeners while being notified.
        if (isKeyboardVisible != keyboardVisible) {
            keyboardVisible = isKeyboardVisible;
            DebugLog.debug(("KeyboardVisibilityHelper update change: " + isKeyboardVisible));
            for (KeyboardVisibilityListener listener : listeners) {
                listener.onKeyboardVisibilityChanged(isKeyboardVisible);
            }
        }
    }
}
