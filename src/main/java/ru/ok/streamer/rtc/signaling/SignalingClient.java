/*
 * Json-over-websocket client. It opens an OkHttp WebSocket in the constructor, parses each text
 * frame as JSON and delivers it to the listener on the UI thread. Closing, closed and failure
 * events all go to closeWithError, which marks the client closed, calls onDisconnected and closes
 * the socket. The closed flag then drops messages still queued for the UI thread and makes send
 * return false.
 */
package ru.ok.streamer.rtc.signaling;

import android.net.Uri;

import app.log.GlobalLog;

import ru.ok.android.util2.ThreadUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json-on-websocket signaling client
 */
public class SignalingClient {

	private static final GlobalLog.TaggedLogger LOG = new GlobalLog.TaggedLogger("okrtc.Signaling");

	private final OkHttpClient client;
	private final Uri uri;
	private final Request request;
	private final SignalingListener listener;
	private WebSocket socket;

	private boolean closed = false;

	public interface SignalingListener {
		void onMessage(JSONObject object);

		void onDisconnected();
	}

	public SignalingClient(OkHttpClient baseClient, Uri uri, SignalingListener listener) {
		this.client = baseClient;
		this.uri = uri;
		this.request = new Request.Builder().url(uri.toString()).build();
		this.listener = listener;
		// OkHttp starts connecting as soon as newWebSocket returns, so no separate connect call is
		// needed.
		this.socket = baseClient.newWebSocket(request, new WebSocketListener() {
			@Override
			public void onOpen(final WebSocket webSocket, Response response) {
				LOG.debug("<- connected");
			}

			@Override
			public void onMessage(WebSocket webSocket, String text) {
				LOG.debug("<- " + text);
				final JSONObject object;
				try {
					object = new JSONObject(text);
				} catch (JSONException e) {
					// A frame that is not valid JSON is rethrown unchecked on OkHttp's thread and
					// is not passed to the listener.
					throw new RuntimeException(e);
				}
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked on the UI thread, so messages posted before closeWithError ran
						// are discarded.
						if (closed) {
							return;
						}
						listener.onMessage(object);
					}
				});
			}

			@Override
			public void onClosing(WebSocket webSocket, int code, String reason) {
				LOG.debug("<- onClosing");
				closeWithError(null);
			}

			@Override
			public void onClosed(WebSocket webSocket, int code, String reason) {
				LOG.debug("<- onClosed");
				closeWithError(null);
			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable t, Response response) {
				LOG.logException("<- failure", t);
				closeWithError(t);
			}
		});
	}

	/**
	 * Queues one JSON message; OkHttp holds it until the socket is open. Nothing is sent after
	 * the client closed.
	 */
	public boolean send(JSONObject message) {
		if (closed) {
			return false;
		}
		LOG.debug("-> " + message);
		return socket.send(message.toString());
	}

	/**
	 * Every call is posted to the UI thread, where closed is both checked and set. After the first
	 * call, later ones do nothing.
	 */
	public void closeWithError(final Throwable error) {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (closed) {
					return;
				}
				closed = true;
				listener.onDisconnected();
				// 1000 is the normal-closure code. 1002 with reason "err" is used when a Throwable
				// was given.
				socket.close(error == null ? 1000 : 1002, error == null ? null : "err");
			}
		});
	}
}
