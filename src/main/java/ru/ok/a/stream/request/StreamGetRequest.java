/*
 * Describes a stream.get API call for the fixed "oklive" stream. fillParams always sends the
 * count, the patterns, a fixed field set, a fixed banner option JSON and the mark-as-read flag. It
 * then adds the anchor only when the anchor is non-empty, and the reason only when a ReasonType
 * was given.
 */
package ru.ok.a.stream.request;

import android.text.TextUtils;
import android.util.Log;

import ru.ok.request.BaseRequest;
import ru.ok.request.ParamsRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class StreamGetRequest extends BaseRequest{

    private final int count;
    private final String patterns;
    private final String anchor;
    private final boolean markAsRead;
    final ReasonType reasonType;

    public StreamGetRequest(final int count, final String patterns,final String anchor,final boolean markAsRead,final ReasonType reasonType) {
        this.count = count;
        this.patterns = patterns;
        this.anchor = anchor;
        this.markAsRead = markAsRead;
        this.reasonType = reasonType;
    }

    @Override
    public String getMethod() {
        return "stream.get";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.STREAM_NAME, "oklive")
                .putInt(ApiParam.COUNT, count)
                .putString(ApiParam.FIELD_SET,"streamer.0")
                .putString(ApiParam.PATTERNS,patterns)
                .putString(ApiParam.BANNER_OPT, "{\"autostart\": \"true\"}")
                .putBoolean(ApiParam.MARK_AS_READ, markAsRead);
        // An empty or null anchor is left out entirely rather than sent as a blank value.
        if(!TextUtils.isEmpty(anchor)){
            builder.putString(ApiParam.ANCHOR,anchor);
        }
        if (reasonType != null) {
            // The reason goes under a key built from the literal name through NamedParamKey and
            // carries the enum's reason string.
            builder.putString(new ParamsRequest.NamedParamKey("reason"), reasonType.reason);
        }
        // Logs on every call; it prints "null" when no reason was set, because string
        // concatenation turns a null reference into that text.
        Log.d("StreamGetReason", reasonType + "");
    }



    /**
     * Reasons a stream fetch can report; each wire value equals its constant's name.
     */
    public enum ReasonType {
        SESSION_START("SESSION_START"),
        USER_REQUEST("USER_REQUEST"),
        CACHE_NEW("CACHE_NEW");

        private final String reason;

        ReasonType(String reason) {
            this.reason = reason;
        }
    }
}
