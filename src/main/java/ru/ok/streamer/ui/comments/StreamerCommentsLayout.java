package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import ru.ok.android.util.Optional;

import ru.ok.live.R;

/**
 * Streamer variant of CommentsView that adds a ringing call button and an end-call button to the
 * views it collects.
 */
public class StreamerCommentsLayout extends CommentsView {
    private boolean ringingButtonVisible;
    private CallButtonWrapper ringingButton;

    public StreamerCommentsLayout(Context context) {
        super(context, R.layout.comments_container_streamer, true);
        ringingButton = (CallButtonWrapper) findViewById(R.id.ringing);
        endCallButton = findViewById(R.id.end_call);
        if (endCallButton != null) {
            endCallButton.setOnClickListener(v -> {
                if (hangupListener != null) {
                    hangupListener.run();
                }
            });
        }
    }

    @Override
    protected void collectInputButtons(boolean visible, ArrayList<View> visibleViews) {
        super.collectInputButtons(visible, visibleViews);
        // && binds tighter than ||, so the ringing button is considered either when forced or when
        // the input exists and is empty. When its flag is off, it is hidden here.
        if (visible || commentEdit != null && TextUtils.isEmpty(commentEdit.getText())) {
            if (ringingButton != null) {
                if (ringingButtonVisible) {
                    visibleViews.add(ringingButton);
                } else {
                    ringingButton.setVisibility(GONE);
                }
            }
        }
        // Starts false, becomes true after hideInput and false after showInput.
        if (endCallVisible) {
            visibleViews.add(endCallButton);
        }
    }

    public Optional<CallButtonWrapper> getRingingButton() {
        return Optional.ofNullable(ringingButton);
    }

    private View endCallButton;
    private Runnable hangupListener;
    private boolean endCallVisible = false;

    public boolean getRingingButtonVisibility() {
        return ringingButtonVisible;
    }

    @Override
    public void hideInput() {
        // The flag is set before calling super, so any state that super rebuilds already sees it.
        endCallVisible = true;
        super.hideInput();
    }

    @Override
    public void showInput() {
        endCallVisible = false;
        endCallButton.setVisibility(GONE);
        super.showInput();
    }

    /**
     * While a call rings or runs the input gives way to the hang-up button.
     */
    public void onIncomingCall() {
        hideInput();
    }

    /**
     * Brings the input back once the call is over; a second call does nothing.
     */
    public void onCallFinished() {
        if (endCallVisible) {
            showInput();
        }
    }

    public void setOnPresidentCallHangup(Runnable hangupListener) {
        this.hangupListener = hangupListener;
    }

    public void setRingingButtonVisibility(boolean ringingButtonVisibility) {
        // Unchanged values return early. If the button or keyboardWatcher is missing, the flag is
        // still stored and applies on the next updateInputVisibility.
        if (ringingButtonVisible == ringingButtonVisibility) {
            return;
        }

        this.ringingButtonVisible = ringingButtonVisibility;

        if (ringingButton == null || keyboardWatcher == null) {
            return;
        }

        updateInputVisibility();
    }
}
