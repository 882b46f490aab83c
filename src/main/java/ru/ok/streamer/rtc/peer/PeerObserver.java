package ru.ok.streamer.rtc.peer;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Implements every PeerConnection.Observer callback as a no-op, so subclasses override only the
 * events they need. WebRTC delivers these callbacks on its signaling thread, not on the UI thread.
 */
public class PeerObserver implements PeerConnection.Observer {

	public PeerObserver() {
	}

	/**
	 * Triggered when the SignalingState changes.
	 */
	@Override
	public void onSignalingChange(PeerConnection.SignalingState signalingState) {

	}

	/**
	 * Triggered when the IceConnectionState changes.
	 */
	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

	}


	/**
	 * Triggered when the ICE connection receiving status changes.
	 */
	@Override
	public void onIceConnectionReceivingChange(boolean b) {
	}

	/**
	 * Triggered when the IceGatheringState changes.
	 */
	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
	}

	/**
	 * Triggered when a new ICE candidate has been found.
	 */
	@Override
	public void onIceCandidate(IceCandidate iceCandidate) {
	}

	/**
	 * Triggered when some ICE candidates have been removed.
	 */
	@Override
	public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
	}

	/**
	 * Triggered when media is received on a new stream from remote peer.
	 */
	@Override
	public void onAddStream(MediaStream mediaStream) {
	}

	/**
	 * Triggered when a remote peer closes a stream.
	 */
	@Override
	public void onRemoveStream(MediaStream mediaStream) {
	}

	/**
	 * Triggered when a new data channel has been opened.
	 */
	@Override
	public void onDataChannel(DataChannel dataChannel) {
	}

	/**
	 * Triggered when renegotiation is necessary.
	 */
	@Override
	public void onRenegotiationNeeded() {

	}

	/**
	 * Left empty like the other callbacks; a subclass overrides it to handle receivers for newly
	 * added remote tracks.
	 */
	@Override
	public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

	}
}
