/*
 * Describes a video.getChannels call for user uid, filtered by one tag and paged by count and
 * anchor. The ChannelField list becomes one fields string at construction, so later fillParams
 * calls reuse it. Every value, including a null tag or anchor, is handed to putString
 * unconditionally.
 */
package ru.ok.a.p.c.channel;

import ru.ok.api.util.fields.FieldsBuilder;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.video.params.VideoParam;

public class ChannelsRequest extends BaseRequest {

    private final String filterTag;
    private final int count;
    private final String anchor;
    private final String fields;
    private final String uid;

    public
    ChannelsRequest(String uid, int count, String tag, String anchor, ChannelField... fields) {
        this.uid = uid;
        this.filterTag = tag;
        this.anchor = anchor;
        this.count = count;
        this.fields = buildFields(fields);
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(VideoParam.UID, uid);
        builder.putString(VideoParam.FIELDS, fields);
        builder.putInt(VideoParam.COUNT, count);
        builder.putString(VideoParam.FILTER_TAG, filterTag);
        builder.putString(VideoParam.ANCHOR, anchor);
    }

    /**
     * Follows the same FieldsBuilder steps as the other channel requests: add the fields, then
     * build one string.
     */
    private String buildFields(ChannelField[] fields) {
        FieldsBuilder fieldsBuilder = new FieldsBuilder();
        fieldsBuilder.addFields(fields);
        return fieldsBuilder.build();
    }

    @Override
    public String getMethod() {
        return "video.getChannels";
    }
}
