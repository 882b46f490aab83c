// Stand-in for org.webrtc.PeerConnection of google-webrtc (not served). Without the native library
// no media flows: offers and answers are plain SDP text listing the local tracks, and once both
// descriptions are set the remote tracks named in the remote SDP (a=msid lines) are announced and
// the ICE state goes CHECKING then CONNECTED. Observer callbacks run on the factory's signaling
// thread, as in the library.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    private final Observer observer;
    private final ExecutorService signalingThread;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean closed;

    PeerConnection(Observer observer, ExecutorService signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    /** Runs on the factory's signaling thread; nothing runs once the factory is disposed. */
    private void onSignalingThread(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException disposed) {
            // the factory was disposed: the connection is gone with it
        }
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (this) {
            localTracks.add(track);
        }
        return new RtpSender(track);
    }

    /**
     * The constraints are ignored in this stub; the library reads them, for example whether to
     * offer to receive audio or video.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        onSignalingThread(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("closed");
                return;
            }
            if (type == SessionDescription.Type.ANSWER && remoteDescription == null) {
                sdpObserver.onCreateFailure("no remote offer");
                return;
            }
            StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            synchronized (this) {
                for (MediaStreamTrack track : localTracks) {
                    sdp.append("m=").append(track instanceof VideoTrack ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF 0\r\n");
                    sdp.append("a=msid:local ").append(track.id()).append("\r\n");
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(type, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        onSignalingThread(() -> {
            if (closed) {
                sdpObserver.onSetFailure("closed");
                return;
            }
            // Any description is taken in any state, such as an answer with no remote offer, which
            // the library rejects through onSetFailure.
            localDescription = sdp;
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // A single fixed loopback candidate, whatever the ICE servers; the library gathers
            // real ones and sends them later, one at a time.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        onSignalingThread(() -> {
            if (closed) {
                sdpObserver.onSetFailure("closed");
                return;
            }
            remoteDescription = sdp;
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // Every call announces all tracks in the SDP again, so setting a description twice
            // repeats them; the library announces only new tracks.
            announceRemoteStreams(sdp.description);
            maybeConnect();
        });
    }

    private void announceRemoteStreams(String description) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:") && kind != null) {
                String[] ids = line.substring(7).trim().split(" ");
                String streamId = ids[0];
                String trackId = ids.length > 1 ? ids[1] : ids[0] + "+" + kind;
                MediaStream stream = streams.get(streamId);
                if (stream == null) {
                    stream = new MediaStream(streamId);
                    streams.put(streamId, stream);
                }
                MediaStreamTrack track;
                if ("video".equals(kind)) {
                    VideoTrack t = new VideoTrack(trackId);
                    stream.videoTracks.add(t);
                    track = t;
                } else {
                    AudioTrack t = new AudioTrack(trackId);
                    stream.audioTracks.add(t);
                    track = t;
                }
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{stream});
            }
        }
        for (MediaStream stream : streams.values()) {
            observer.onAddStream(stream);
        }
    }

    private void maybeConnect() {
        if (localDescription != null && remoteDescription != null && iceState == IceConnectionState.NEW) {
            setIceState(IceConnectionState.CHECKING);
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
        observer.onIceConnectionReceivingChange(state == IceConnectionState.CONNECTED);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed) {
                return false;
            }
            // Stored but never used, and taken even with no remote description set, where the
            // library returns false.
            remoteCandidates.add(candidate);
            return true;
        }
    }

    public void close() {
        onSignalingThread(() -> {
            if (closed) {
                return;
            }
            closed = true;
            observer.onSignalingChange(SignalingState.CLOSED);
            setIceState(IceConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
    }
}
