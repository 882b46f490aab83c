/*
 * Comments panel for the streamer that adds a ringing call button and an end-call button to the
 * input controls. collectInputButtons adds them to the parent's list of input buttons according to
 * flags: ringingVisible is set through setRingingButtonVisibility, and endCallShown through
 * hideInput and showInput. A click on end call runs the last hangup listener set, or nothing if
 * none was set.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import ru.ok.android.util.Optional;

import ru.ok.live.R;

public class StreamerCommentsContainer extends CommentsView {

    private CallButtonWrapper ringingButton;
    private boolean ringingVisible;

    private final View endCallButton;
    private Runnable hangupListener;
    private boolean endCallShown = false;


    public StreamerCommentsContainer(Context context) {
        super(context, R.layout.comments_container_streamer, true);
        ringingButton = findViewById(R.id.ringing);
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
    protected void collectInputButtons(boolean visible, ArrayList<View> views) {
        super.collectInputButtons(visible, views);
        // The ringing button is considered when buttons are being shown or the comment text is
        // empty. When ringingVisible is false, it is hidden directly instead of being added.
        if (visible || (commentEdit != null && TextUtils.isEmpty(commentEdit.getText()))) {
            if (ringingButton != null) {
                if (ringingVisible) {
                    views.add(ringingButton);
                } else {
                    ringingButton.setVisibility(GONE);
                }
            }
        }
        // endCallShown is true from hideInput until showInput, so end call is offered only while
        // input is hidden.
        if (endCallShown) {
            views.add(endCallButton);
        }
    }

    /**
     * The result is empty when the layout has no ringing view.
     */
    public Optional<CallButtonWrapper> getRingingButton() {
        return Optional.ofNullable(ringingButton);
    }

    public boolean getRingingButtonVisibility() {
        return ringingVisible;
    }

    @Override
    public void hideInput() {
        endCallShown = true;
        super.hideInput();
    }

    @Override
    public void showInput() {
        endCallShown = false;
        // The button is hidden directly here, since with the flag cleared collectInputButtons no
        // longer adds it.
        endCallButton.setVisibility(GONE);
        super.showInput();
    }

    public void setOnPresidentCallHangup(Runnable l) {
        this.hangupListener = l;
    }

    public void setRingingButtonVisibility(boolean visible) {

        // Returning on an unchanged value avoids a needless updateInputVisibility.
        if (ringingVisible == visible) return;

        ringingVisible = visible;
        if (ringingButton != null) {
            // Until keyboardWatcher exists, only the flag is stored. It takes effect when
            // focusables are next collected.
            if (keyboardWatcher != null) {
                updateInputVisibility();
            }
        }
    }
}
