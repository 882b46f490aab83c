/*
 * Adds call controls to the streamer's comment input: a ringing button shown on request and an
 * end-call button shown while a call is active. Both join the row of input buttons through
 * collectInputButtons. hideInput marks a call as active and showInput clears it, and a tap on end
 * call runs the hangup callback.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import ru.ok.android.util.Optional;
import ru.ok.live.R;

public class StreamerCommentsView extends CommentsView {

    /**
     * Either view may be missing from the layout, so null is checked before use.
     */
    private final CallButtonWrapper ringingButton;
    private final View endCallButton;

    private Runnable hangupCallback;

    /**
     * Requested visibility, kept even when the button is absent so it applies on the next input
     * update.
     */
    private boolean ringingVisible;
    private boolean callActive = false;

    public StreamerCommentsView(Context context) {
        super(context, R.layout.comments_container_streamer, true);
        ringingButton = findViewById(R.id.ringing);
        endCallButton = findViewById(R.id.end_call);
        if (endCallButton != null) {
            endCallButton.setOnClickListener(this::onEndCallClicked);
        }
    }

    private void onEndCallClicked(View view) {
        if (hangupCallback != null) {
            hangupCallback.run();
        }
    }

    public Optional<CallButtonWrapper> getRingingButton(){
        return Optional.ofNullable(ringingButton);
    }

    /**
     * The input is relaid only when the value changes and both the button and the input container
     * exist.
     */
    public void setRingingButtonVisibility(boolean visible) {
        if (ringingVisible != visible) {
            ringingVisible = visible;
            if (ringingButton != null && inputContainer != null) {
                updateInputVisibility();
            }
        }
    }

    public boolean getRingingButtonVisibility() {
        return ringingVisible;
    }

    @Override
    protected void collectInputButtons(boolean show, ArrayList<View> inplaceViews) {
        super.collectInputButtons(show, inplaceViews);
        // The ringing button is handled only when the input is shown or the text box is empty;
        // otherwise it keeps its current visibility.
        if (show || (commentEdit != null && TextUtils.isEmpty(commentEdit.getText()))) {
            if (ringingButton != null) {
                if (ringingVisible) {
                    inplaceViews.add(ringingButton);
                } else {
                    ringingButton.setVisibility(GONE);
                }
            }
        }
        // This does not depend on the show flag, so the end-call button stays in the row for the
        // whole call.
        if (callActive) {
            inplaceViews.add(endCallButton);
        }
    }

    public void setOnPresidentCallHangup(Runnable hangupListener) {
        this.hangupCallback = hangupListener;
    }

    @Override
    public void hideInput() {
        // The flag is set before delegating, so any button collection during super.hideInput
        // already sees the call as active.
        callActive = true;
        super.hideInput();
    }

    @Override
    public void showInput() {
        callActive = false;
        // Hidden explicitly because collectInputButtons only stops adding it and never hides it.
        endCallButton.setVisibility(View.GONE);
        super.showInput();
    }
}
