/*
 * Runs one media-server WebRTC session from start to end. The constructor opens the signaling
 * socket and sends the hello, and onSignal routes incoming messages. Offer and answer work is
 * posted to the holder's executor, where ensureConnection builds the peer connection on first use.
 * Results from WebRTC callbacks hop back through the main thread (onExecutor, sendSignal, fail),
 * so that the closed flag and state, which only the main thread touches, gate every later step.
 * close is the single teardown: it marks the session closed at once and posts the release of
 * sinks, tracks, the connection and the audio source to the executor.
 */
package ru.ok.streamer.rtc;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import app.log.GlobalLog;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.streamer.rtc.peer.PeerObserver;
import ru.ok.streamer.rtc.peer.SdpObserverStub;
import ru.ok.streamer.rtc.signaling.ConnectRequest;
import ru.ok.streamer.rtc.signaling.ServerClock;
import ru.ok.streamer.rtc.signaling.SignalingClient;

/**
 * One WebRTC session with the media server, negotiated over the JSON signaling socket of the
 * request's uri. The client opens with {type: request type, roomId}; the server sends "meta"
 * (server time), "session" (sessionId, videoId), "offer"/"answer" (sdp), "candidate" and "hangup".
 * A watching session answers the server's offer; a publishing one (outgoing call) sends an offer
 * with the microphone track. Remote video tracks go to the main sink, or to the sink attached for
 * their track id. Public methods run on the main thread; the peer connection lives on the
 * holder's executor, and state listeners are called on the main thread.
 */
public class PeerSession {
    private static final GlobalLog.TaggedLogger LOG = new GlobalLog.TaggedLogger("okrtc.Peer");

    private final ConnectRequest request;
    private final PeerConnectionHolder holder;
    private final List<PeerConnection.IceServer> iceServers;
    private final VideoSink mainSink;
    private final boolean callsEnabled;
    private final boolean publish;
    private final SignalingClient signaling;
    private final ServerClock clock = new ServerClock();
    /**
     * Keeps the last sessionId, so a late subscriber to sessionIdEvents still receives it; each
     * further "session" message pushes a new id.
     */
    private final BehaviorSubject<Long> sessionIds = BehaviorSubject.create();
    private final List<PeerStates.RtcStateListener> listeners = new ArrayList<>();

    // Executor thread only.
    private PeerConnection connection;
    private AudioSource audioSource;
    /**
     * Remote video tracks by track id, filled by onTrack, so that attachVideo can link a sink to a
     * track that has already arrived.
     */
    private final Map<String, VideoTrack> remoteVideo = new HashMap<>();
    /**
     * Sinks wanted for each track id, stored even before the track exists, so the sink and the
     * track can be linked whichever of them comes first.
     */
    private final Map<String, VideoSink> attachedSinks = new HashMap<>();
    private final List<AudioTrack> remoteAudio = new ArrayList<>();
    /**
     * The single remote video track routed to mainSink, remembered so that close can detach it.
     */
    private VideoTrack mainTrack;

    // Main thread only.
    private PeerStates.RtcState state = PeerStates.RtcState.INIT;
    /**
     * The main thread writes this while onTrack reads it on the executor to set the enabled flag
     * of newly arrived audio tracks.
     */
    private volatile boolean audioEnabled = true;
    /**
     * Taken from the last "session" message that carried a videoId; it stays 0 until then.
     */
    private long videoId;
    private boolean closed;

    public PeerSession(Application application, ConnectRequest request, OkHttpClient client,
                       List<PeerConnection.IceServer> iceServers, VideoSink sink,
                       PeerConnectionHolder holder, boolean callsEnabled) {
        // A session built through this constructor only watches: publish is false, so it answers
        // the server's offer and adds no microphone track.
        this(request, client, iceServers, sink, holder, callsEnabled, false);
    }

    PeerSession(ConnectRequest request, OkHttpClient client, List<PeerConnection.IceServer> iceServers,
                VideoSink sink, PeerConnectionHolder holder, boolean callsEnabled, boolean publish) {
        ThreadUtil.checkMainThread();
        this.request = request;
        this.holder = holder;
        // The list is copied, so later changes to the caller's list do not reach the connection
        // built on the executor.
        this.iceServers = new ArrayList<>(iceServers);
        this.mainSink = sink;
        this.callsEnabled = callsEnabled;
        this.publish = publish;
        this.signaling = new SignalingClient(client, request.uri, new SignalingClient.SignalingListener() {
            @Override
            public void onMessage(JSONObject object) {
                onSignal(object);
            }

            @Override
            public void onDisconnected() {
                if (!closed) {
                    // A socket drop before any state change counts as a failed setup, and a drop
                    // after one counts as an end: INIT becomes FAILED, while CONNECTED becomes
                    // ENDED.
                    setState(state == PeerStates.RtcState.INIT ? PeerStates.RtcState.FAILED : PeerStates.RtcState.ENDED);
                    close();
                }
            }
        });
        JSONObject hello = new JSONObject();
        try {
            hello.put("type", request.getApiType());
            hello.put("roomId", request.roomId);
            hello.put("calls", callsEnabled);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        signaling.send(hello);
        // A publishing session makes the first offer itself; a watching session waits for the
        // server's "offer" and replies through answer().
        if (publish) {
            holder.post(this::createOffer);
        }
    }

    public void setStateListener(PeerStates.RtcStateListener listener) {
        // Replaces every earlier listener, including those added with addStateListener.
        listeners.clear();
        listeners.add(listener);
    }

    public void addStateListener(PeerStates.RtcStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Server ids of this session; the current one is replayed to each new subscriber.
     */
    public Observable<Long> sessionIdEvents() {
        return sessionIds;
    }

    public long getVideoId() {
        return videoId;
    }

    /**
     * Server time of the live stream in ms, 0 before the first meta message.
     */
    public long getPosition() {
        return clock.currentServerTime();
    }

    public boolean isRunning() {
        return !closed;
    }

    public PeerStates.RtcState getState() {
        return state;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        // Tracks that arrive later pick up audioEnabled in onTrack, so the posted update only
        // covers tracks that are already known.
        if (!closed) {
            holder.post(() -> {
                for (AudioTrack track : remoteAudio) {
                    track.setEnabled(enabled);
                }
            });
        }
    }

    /**
     * Mutes (true) or unmutes the remote audio.
     */
    public void setMuted(boolean muted) {
        setAudioEnabled(!muted);
    }

    /**
     * Shows the remote video track with this id (e.g. "call+ID+video") on the tile's renderer,
     * now or when the track arrives.
     */
    public void attachVideo(String trackId, CallTile tile) {
        final VideoSink sink = tile.renderer;
        if (closed) {
            return;
        }
        // The sink is stored first, so onTrack attaches it if the track arrives later; if the
        // track is already known, the sink is attached now.
        holder.post(() -> {
            attachedSinks.put(trackId, sink);
            VideoTrack track = remoteVideo.get(trackId);
            if (track != null) {
                track.addSink(sink);
            }
        });
    }

    public void release() {
        // Drops the listeners as well, leaving no one to notify for this close.
        listeners.clear();
        close();
    }

    /**
     * Closes the socket and the connection. Listeners get no state for a close asked for here.
     */
    public void close() {
        ThreadUtil.checkMainThread();
        if (closed) {
            return;
        }
        // Set before the socket is closed, so an onDisconnected that follows finds closed set and
        // reports no state.
        closed = true;
        signaling.closeWithError(null);
        // Teardown runs on the executor because the connection, the tracks and the sink maps
        // belong to that thread; sinks come off the tracks before the connection is disposed.
        holder.post(() -> {
            for (Map.Entry<String, VideoSink> e : attachedSinks.entrySet()) {
                VideoTrack track = remoteVideo.get(e.getKey());
                if (track != null) {
                    track.removeSink(e.getValue());
                }
            }
            if (mainTrack != null && mainSink != null) {
                mainTrack.removeSink(mainSink);
            }
            attachedSinks.clear();
            remoteVideo.clear();
            remoteAudio.clear();
            if (connection != null) {
                connection.dispose();
                connection = null;
            }
            // An audio source exists only for a publishing session, and it is disposed after the
            // connection that used it.
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
        });
    }

    private void onSignal(JSONObject msg) {
        // Messages that arrive after close are ignored, so late offers or candidates never reach a
        // disposed connection.
        if (closed) {
            return;
        }
        try {
            // A missing type, sdp, sessionId or candidate field throws JSONException, which is
            // handled below as a failed session.
            String type = msg.getString("type");
            switch (type) {
                case "meta":
                    clock.updateFromMeta(msg);
                    break;
                case "session":
                    // optLong keeps the previous videoId when the message carries none.
                    videoId = msg.optLong("videoId", videoId);
                    sessionIds.onNext(msg.getLong("sessionId"));
                    break;
                case "offer": {
                    SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, msg.getString("sdp"));
                    holder.post(() -> answer(offer));
                    break;
                }
                case "answer": {
                    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, msg.getString("sdp"));
                    holder.post(() -> {
                        // An answer that arrives before any connection exists is dropped.
                        if (connection != null) {
                            connection.setRemoteDescription(new SdpObserverStub() {
                                @Override
                                public void onSetFailure(String s) {
                                    fail("remote answer: " + s);
                                }
                            }, answer);
                        }
                    });
                    break;
                }
                case "candidate": {
                    JSONObject c = msg.getJSONObject("candidate");
                    IceCandidate candidate = new IceCandidate(c.getString("sdpMid"), c.getInt("sdpMLineIndex"), c.getString("candidate"));
                    holder.post(() -> {
                        // Candidates that arrive before the connection exists are dropped, not
                        // queued.
                        if (connection != null) {
                            connection.addIceCandidate(candidate);
                        }
                    });
                    break;
                }
                case "hangup":
                    // The state is set before close because close itself notifies no one.
                    setState(PeerStates.RtcState.ENDED);
                    close();
                    break;
                case "error":
                    LOG.error("server error " + msg.optString("error"));
                    setState(PeerStates.RtcState.FAILED);
                    close();
                    break;
                default:
                    // Unknown types are logged and skipped, so they do not end the session.
                    LOG.debug("ignored " + type);
            }
        } catch (JSONException e) {
            LOG.logException("bad signal " + msg, e);
            setState(PeerStates.RtcState.FAILED);
            close();
        }
    }

    /**
     * Runs on the executor. False (and FAILED) when the holder has no factory.
     */
    private boolean ensureConnection() {
        // Both createOffer and answer call this, but only the first call builds the connection.
        if (connection != null) {
            return true;
        }
        PeerConnectionFactory factory = holder.getFactory();
        if (factory == null) {
            fail("no peer connection factory");
            return false;
        }
        connection = factory.createPeerConnection(iceServers, new Observer());
        // Only a publishing session sends audio. Its track id follows the call+roomId+audio
        // pattern (room 42 gives "call+42+audio"), and the track joins a stream named after the
        // room id.
        if (publish) {
            audioSource = factory.createAudioSource(new MediaConstraints());
            connection.addTrack(factory.createAudioTrack("call+" + request.roomId + "+audio", audioSource),
                    Collections.singletonList(request.roomId));
        }
        return true;
    }

    private void createOffer() {
        if (!ensureConnection()) {
            return;
        }
        // pc is captured so that setLocal can compare it with the current connection when the
        // result comes back.
        final PeerConnection pc = connection;
        pc.createOffer(new SdpObserverStub() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // Observer callbacks may arrive off the executor, so the result is routed back to
                // it through onExecutor.
                onExecutor(() -> setLocal(pc, sdp));
            }

            @Override
            public void onCreateFailure(String s) {
                fail("offer: " + s);
            }
        }, new MediaConstraints());
    }

    private void answer(SessionDescription offer) {
        if (!ensureConnection()) {
            return;
        }
        final PeerConnection pc = connection;
        // An answer can only be created once the remote offer is set, so createAnswer runs inside
        // onSetSuccess.
        pc.setRemoteDescription(new SdpObserverStub() {
            @Override
            public void onSetSuccess() {
                pc.createAnswer(new SdpObserverStub() {
                    @Override
                    public void onCreateSuccess(SessionDescription sdp) {
                        onExecutor(() -> setLocal(pc, sdp));
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        fail("answer: " + s);
                    }
                }, new MediaConstraints());
            }

            @Override
            public void onSetFailure(String s) {
                fail("remote offer: " + s);
            }
        }, offer);
    }

    private void setLocal(PeerConnection pc, SessionDescription sdp) {
        // Drops a description that was made for a connection close has since disposed, because
        // connection is then null.
        if (pc != connection) {
            return;
        }
        pc.setLocalDescription(new SdpObserverStub() {
            @Override
            public void onSetSuccess() {
                // The description is sent only after it is set locally, as {type: "offer" or
                // "answer", sdp}.
                sendSignal("type", sdp.type.canonicalForm(), "sdp", sdp.description);
            }

            @Override
            public void onSetFailure(String s) {
                fail("local sdp: " + s);
            }
        }, sdp);
    }

    /**
     * Queues a task on the holder's executor from any thread (post itself is main-thread only).
     */
    private void onExecutor(Runnable task) {
        // Passing through the main thread lets the closed flag, which only that thread owns, stop
        // tasks that arrive after close.
        ThreadUtil.runOnUiThread(() -> {
            if (!closed) {
                holder.post(task);
            }
        });
    }

    private void sendSignal(Object... keyValues) {
        ThreadUtil.runOnUiThread(() -> {
            JSONObject o = new JSONObject();
            try {
                // Arguments are read as key and value pairs: ("type", "candidate", "candidate",
                // obj) gives {type: "candidate", candidate: obj}.
                for (int i = 0; i < keyValues.length; i += 2) {
                    o.put((String) keyValues[i], keyValues[i + 1]);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            signaling.send(o);
        });
    }

    private void fail(String reason) {
        // The reason is logged at once on the calling thread; the state change waits for the main
        // thread and is skipped after close.
        LOG.error("failed: " + reason);
        ThreadUtil.runOnUiThread(() -> {
            if (!closed) {
                setState(PeerStates.RtcState.FAILED);
                close();
            }
        });
    }

    private void setState(PeerStates.RtcState newState) {
        // Repeated states are not reported again, so two DISCONNECTED events in a row notify
        // listeners only once.
        if (state == newState) {
            return;
        }
        state = newState;
        // Listeners are called from a copy, so one of them may add or remove listeners while being
        // notified.
        for (PeerStates.RtcStateListener l : new ArrayList<>(listeners)) {
            l.stateChanged(newState);
        }
    }

    private void onTrack(MediaStreamTrack track) {
        // Each audio track takes the current audioEnabled when it arrives, so a mute set before
        // the track existed still applies.
        if (track instanceof AudioTrack) {
            track.setEnabled(audioEnabled);
            remoteAudio.add((AudioTrack) track);
        } else if (track instanceof VideoTrack) {
            VideoTrack video = (VideoTrack) track;
            remoteVideo.put(track.id(), video);
            VideoSink sink = attachedSinks.get(track.id());
            // A sink attached for this track id takes priority over the main sink.
            if (sink != null) {
                video.addSink(sink);
            } else if (mainTrack == null && mainSink != null && !track.id().startsWith("call+")) {
                mainTrack = video;
                video.addSink(mainSink);
            }
        }
    }

    private class Observer extends PeerObserver {
        @Override
        public void onIceCandidate(IceCandidate c) {
            JSONObject candidate = new JSONObject();
            try {
                candidate.put("sdpMid", c.sdpMid);
                candidate.put("sdpMLineIndex", c.sdpMLineIndex);
                candidate.put("candidate", c.sdp);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            sendSignal("type", "candidate", "candidate", candidate);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // The track is fetched and handled on the executor, where the track maps live.
            onExecutor(() -> onTrack(receiver.track()));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            final PeerStates.RtcState mapped;
            // ICE CONNECTED and COMPLETED both map to CONNECTED; every other ICE state not listed
            // here changes nothing.
            switch (s) {
                case CONNECTED:
                case COMPLETED:
                    mapped = PeerStates.RtcState.CONNECTED;
                    break;
                case DISCONNECTED:
                    mapped = PeerStates.RtcState.DISCONNECTED;
                    break;
                case FAILED:
                    mapped = PeerStates.RtcState.FAILED;
                    break;
                default:
                    return;
            }
            ThreadUtil.runOnUiThread(() -> {
                if (!closed) {
                    setState(mapped);
                    // A FAILED ICE state closes the session, while DISCONNECTED leaves it open in
                    // case ICE recovers.
                    if (mapped == PeerStates.RtcState.FAILED) {
                        close();
                    }
                }
            });
        }
    }
}
