/*
 * Describes one signaling connection as a room id, a signaling URI and a request type; getApiType
 * returns the type's wire name. fromUri turns a wss room link into a JOIN request aimed at the
 * publish path.
 */
package ru.ok.streamer.rtc.signaling;

import android.net.Uri;

/**
 * Connection request
 */
public class ConnectRequest {

	public enum RequestType {
		INVITE("INVITE"),
		JOIN("JOIN"),
		CALL_INVITE("CALL_INVITE"),
		CALL_JOIN("CALL_JOIN");

		final String apiType;

		RequestType(String apiType) {
			this.apiType = apiType;
		}
	}

	/**
	 * Conversation room id
	 */
	final public String roomId;

	/**
	 * Signaling host url
	 */
	final public Uri uri;

	/**
	 * Request type
	 */
	final RequestType type;

	public ConnectRequest(String roomId, Uri uri, RequestType type) {
		this.roomId = roomId;
		this.uri = uri;
		this.type = type;
	}

	public String getApiType() {
		return type.apiType;
	}

	public static ConnectRequest fromUri(Uri uri) {
		// Any scheme other than wss, including a missing one, throws AssertionError.
		if (!"wss".equals(uri.getScheme())) {
			throw new AssertionError();
		}
		String roomId = uri.getLastPathSegment();
		Uri actUri = uri.buildUpon().clearQuery().path("publish").build();
		// Example: a URI whose last segment is r1 and whose query is a=b gives room "r1?a=b". With
		// no query, the room is just r1. The request URI keeps the host but has path publish and
		// no query.
		String newRoom = uri.getQuery() == null ? roomId : String.format("%s?%s", roomId, uri.getQuery());
		return new ConnectRequest(newRoom, actUri, RequestType.JOIN);
	}
}
