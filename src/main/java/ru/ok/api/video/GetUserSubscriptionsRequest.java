/*
 * Builds a paged video.getUserSubscriptions request. The constructor turns the requested
 * ChannelField values into one fields string once through FieldsBuilder. fillParams then sends
 * that string with a fixed channel source and page size, adding the user id and anchor only when
 * they are non-null.
 */
package ru.ok.api.video;

import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.util.fields.FieldsBuilder;

public class GetUserSubscriptionsRequest extends BaseRequest {
    final String userId;
    final String anchor;
    private final String fields;

    public GetUserSubscriptionsRequest(String userId, String anchor, ChannelField... fields) {
        this.userId = userId;
        this.anchor = anchor;
        this.fields = buildFields(fields);
    }

    @Override public void fillParams(RequestBuilder<?> params) throws RequestException {
        params.putString(ApiParam.CHANNEL_SOURCE, "live_app")
                .putString(ApiParam.FIELDS, fields);
        // A null userId leaves USER_ID out entirely rather than sending an empty value; the same
        // holds for anchor below.
        if (userId != null) {
            params.putString(ApiParam.USER_ID, userId);
        }
        if (anchor != null) {
            params.putString(ApiParam.ANCHOR, anchor);
        }
        // The page size is fixed at 25; requests for different pages differ only in the anchor
        // given to the constructor.
        params.putInt(ApiParam.COUNT, 25);
    }

    /**
     * Runs from the constructor, so the field list is built once per instance rather than on each
     * fillParams call.
     */
    private static String buildFields(ChannelField[] fields) {
        FieldsBuilder builder = new FieldsBuilder();
        builder.add(fields);
        return builder.build();
    }

    @Override public String getMethod() {
        return "video.getUserSubscriptions";
    }
}
