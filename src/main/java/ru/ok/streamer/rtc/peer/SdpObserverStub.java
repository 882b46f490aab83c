package ru.ok.streamer.rtc.peer;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * No-op SdpObserver. Create and set failures passed to it are ignored unless a subclass overrides
 * the failure callbacks.
 */
public class SdpObserverStub implements SdpObserver {
	/**
	 * Called on success of Create{Offer,Answer}().
	 */
	@Override
	public void onCreateSuccess(SessionDescription sessionDescription) {

	}

	/**
	 * Called on success of Set{Local,Remote}Description().
	 */
	@Override
	public void onSetSuccess() {

	}

	/**
	 * Called on error of Create{Offer,Answer}().
	 */
	@Override
	public void onCreateFailure(String s) {

	}

	/**
	 * Called on error of Set{Local,Remote}Description().
	 */
	@Override
	public void onSetFailure(String s) {

	}
}
