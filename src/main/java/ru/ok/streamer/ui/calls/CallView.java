/*
 * An incoming-call panel that inflates its own layout and fills its two texts from PMS keys. The
 * accept button and its image share one handler, and the reject button and its image share
 * another. showIncomingCall stores the host, path and user id, plays the default ringtone and
 * shows the accept controls. acceptCall and rejectCall stop the ringtone and pass the three stored
 * values to the CallListener. Only rejectCall clears the stored values, so a hangUp after
 * acceptCall reports the same host, path and user id as rejected.
 */
package ru.ok.streamer.ui.calls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;

public class CallView extends ConstraintLayout {
    private String path;
    private String userId;
    private String host;
    private View acceptButton;
    private View rejectButton;
    private TextView callText;
    private TextView callSubText;
    private CallListener listener;
    private Ringtone ringtone = null;

    public CallView(Context context, AttributeSet attrs) {
        // The getContext() cast below needs an Activity context; any other context throws
        // ClassCastException.
        super(context, attrs);
        initViews(context);
        Point point = new Point();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getSize(point);
    }

    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated children to this layout lets the findViewById calls below find
        // them.
        inflater.inflate(R.layout.call_view, this);
        callText = findViewById(R.id.call_text);
        acceptButton = findViewById(R.id.accept_button);
        View acceptView = findViewById(R.id.accept_image);
        // The button and the image share one listener, so a tap on either one accepts the call.
        View.OnClickListener acceptListener = this::onAcceptClicked;
        acceptButton.setOnClickListener(acceptListener);
        acceptView.setOnClickListener(acceptListener);
        rejectButton = findViewById(R.id.reject_button);
        View rejectView = findViewById(R.id.reject_image);
        View.OnClickListener rejectListener = this::onRejectClicked;
        rejectButton.setOnClickListener(rejectListener);
        rejectView.setOnClickListener(rejectListener);
        callSubText = findViewById(R.id.call_text_sub);
        bindTexts(context);
    }

    private void onAcceptClicked(View view) {
        acceptCall();
    }

    private void onRejectClicked(View view) {
        rejectCall();
    }

    private void bindTexts(Context context) {
        PMS pms = PMS.from(context);
        // Each text is read from a PMS key, and the string resource is passed as the default.
        String callText = pms.getStringValue("call.operator.view.text", context.getString(R.string.operator_calling));
        String callSubtext = pms.getStringValue("call.operator.view.subtext", context.getString(R.string.operator_calling_sub));
        this.callText.setText(callText);
        this.callSubText.setText(callSubtext);
    }


    public void showIncomingCall(String host, String path, String userId) {
        this.userId = userId;
        this.host = host;
        this.path = path;
        startRinging();
        showCallControls();
    }

    /**
     * Takes the panel off screen and stops ringing, without answering: the caller is kept and
     * nothing is reported.
     */
    public void hide() {
        stopRinging();
        setVisibility(GONE);
    }

    public void hangUp() {
        rejectCall();
    }

    public void rejectCall() {
        stopRinging();
        // The listener is optional; with none set, the stored call is still cleared.
        if (listener != null) {
            listener.onCallRejected(host, path, userId);
        }
        // Clearing happens after the callback so the listener still receives the values.
        userId = null;
        path = null;
        host = null;
    }

    public void acceptCall() {
        showCallControls();
        stopRinging();
        if (listener != null) {
            listener.onCallAccepted(host, path, userId);
        }
    }

    private void showCallControls() {
        acceptButton.setAlpha(1.f);
        callText.setAlpha(1.f);
        callText.setVisibility(VISIBLE);
        acceptButton.setVisibility(VISIBLE);
    }

    private void startRinging() {
        // The ringtone is looked up once and then reused. getRingtone can return null, and in that
        // case ringing is skipped.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        if (ringtone != null) {
            ringtone.play();
        }
    }

    private void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }
}
