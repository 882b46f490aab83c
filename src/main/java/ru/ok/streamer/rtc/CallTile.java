/*
 * Builds and tracks the on-screen tile for one call. The constructor assembles a black frame
 * holding a video renderer, bound to the holder's EGL context, and a bottom-aligned name label,
 * and copies the call's state to set the tile's dimming. A tap toggles the remote audio of the
 * attached peer session and remembers the choice in audioOn. peer and connection are set from
 * outside after construction, and release marks the tile inactive and frees the renderer.
 */
package ru.ok.streamer.rtc;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ok.streamer.chat.message.WebRtcCall;
import ru.ok.streamer.rtc.ui.RtcVideoView;

/**
 * One call shown in the calls row: its view (video renderer and caller name), the call's current
 * state, and the peer session or own connection carrying it. Tiles share the row's width equally.
 */
public class CallTile {
    public final WebRtcCall call;
    public final View view;
    public final RtcVideoView renderer;
    private final TextView nameView;
    public WebRtcCall.CallState state;
    public PeerSession peer;
    public ConnectionController connection;
    /** False for the own tile: taps on it do nothing. */
    public boolean interactive = true;
    private boolean released;

    public CallTile(WebRtcCall call, Context context, PeerConnectionHolder peerConnectionHolder) {
        this.call = call;
        this.state = call.state;
        FrameLayout frame = new FrameLayout(context);
        // Width 0 with weight 1 inside a LinearLayout row gives every tile an equal share, so with
        // three tiles each one gets a third of the row.
        frame.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        frame.setBackgroundColor(Color.BLACK);
        renderer = new RtcVideoView(context);
        renderer.init(peerConnectionHolder.webrtcGlobals.getEglContext(), null);
        frame.addView(renderer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        nameView.setGravity(Gravity.CENTER);
        // A call with no user shows an empty label instead of a name.
        nameView.setText(call.user != null ? call.user.getFullName() : "");
        frame.addView(nameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // audioOn starts true, so the first tap disables the peer session's remote audio and the
        // next tap enables it again; taps made before a peer is attached change nothing.
        frame.setOnClickListener(v -> {
            if (interactive && peer != null) {
                peer.setAudioEnabled(!audioOn);
                audioOn = !audioOn;
            }
        });
        view = frame;
        updateAlpha();
    }

    private boolean audioOn = true;

    public void setState(WebRtcCall.CallState state) {
        this.state = state;
        updateAlpha();
    }

    /** A call still ringing is shown dimmed. */
    private void updateAlpha() {
        view.setAlpha(state == WebRtcCall.CallState.ACCEPTED ? 1f : 0.6f);
    }

    public void setVideoEnabled(boolean enabled) {
        renderer.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isActive() {
        return !released;
    }

    public void release() {
        released = true;
        renderer.release();
    }
}
