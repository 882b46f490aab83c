/*
 * Describes a video.getChannelsCatalog call for one ChannelSection page. FieldsBuilder joins the
 * requested ChannelField values once, in the constructor. fillParams then writes the count,
 * fields, anchor and section value on every call, passing the anchor without the null check that
 * ChannelMoviesBaseRequest applies.
 */
package ru.ok.a.p.c.channel;

import ru.ok.api.util.fields.FieldsBuilder;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.video.params.VideoParam;

public class ChannelsCatalogRequest extends BaseRequest {

    private final ChannelSection section;
    private final String fields;
    private final int count;
    private final String anchor;

    public
    ChannelsCatalogRequest(int count, String anchor, ChannelSection section, ChannelField... fields) {
        this.section = section;
        this.anchor = anchor;
        this.count = count;
        this.fields = buildFields(fields);
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putInt(VideoParam.COUNT, count);
        builder.putString(VideoParam.FIELDS, fields);
        builder.putString(VideoParam.ANCHOR, anchor);
        // The section is sent under the same CATALOG key that CatalogRequest uses; LIVE_RECOM, for
        // example, is sent as LIVE_RECOM.
        builder.putString(VideoParam.CATALOG, section.getValue());
    }

    private String buildFields(ChannelField[] fields) {
        FieldsBuilder fieldsBuilder = new FieldsBuilder();
        fieldsBuilder.addFields(fields);
        return fieldsBuilder.build();
    }

    @Override
    public String getMethod() {
        return "video.getChannelsCatalog";
    }

}
