package ru.ok.streamer.rtc;

import android.app.Application;

import java.util.List;

import okhttp3.OkHttpClient;

import org.webrtc.PeerConnection;

import ru.ok.streamer.rtc.signaling.ConnectRequest;

/**
 * The own outgoing call of a tile: a publishing peer session (microphone, offer sent by this
 * side) started on demand. States go to the listener given here.
 */
public class ConnectionController {
    private final ConnectRequest request;
    private final CallTile tile;
    private final OkHttpClient client;
    private final PeerConnectionHolder holder;
    private final Application application;
    private final List<PeerConnection.IceServer> iceServers;
    private final PeerStates.RtcStateListener listener;
    private PeerSession session;
    private boolean closed;

    public ConnectionController(ConnectRequest request, CallTile tile, OkHttpClient client,
                                PeerConnectionHolder holder, Application application,
                                List<PeerConnection.IceServer> iceServers,
                                PeerStates.RtcStateListener listener) {
        this.request = request;
        this.tile = tile;
        this.client = client;
        this.holder = holder;
        this.application = application;
        this.iceServers = iceServers;
        this.listener = listener;
    }

    /**
     * Opens the session once; the tile's renderer shows the remote side and its state follows
     * the session. audioOn says whether the other side is heard.
     */
    public void start(boolean audioOn) {
        if (closed || session != null) {
            return;
        }
        session = new PeerSession(request, client, iceServers, tile.renderer, holder, true, true);
        session.setAudioEnabled(audioOn);
        session.addStateListener(listener);
    }

    public PeerSession getSession() {
        return session;
    }

    public void close() {
        closed = true;
        if (session != null) {
            session.release();
            session = null;
        }
    }
}
