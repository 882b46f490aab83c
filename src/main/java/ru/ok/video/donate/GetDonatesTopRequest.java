/*
 * Describes a video.getDonatesTop call for one video and one Period, with an optional anchor and
 * an optional count. The period and the video id are always sent.
 */
package ru.ok.video.donate;

import android.text.TextUtils;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.model.donate.Period;

public final class GetDonatesTopRequest extends BaseRequest {

    private final Period topType;
    private final String videoId;
    private final String anchor;
    private final Integer count;

    public GetDonatesTopRequest(Period topType, String videoId, String anchor, Integer count) {
        super();
        this.topType = topType;
        this.videoId = videoId;
        this.anchor = anchor;
        this.count = count;
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) {
        // topType must not be null, because its value field is read directly; a null period throws
        // NullPointerException here.
        requestBuilder.putString(ApiParam.DONATE_DONATE_TOP_TYPE, topType.value);
        requestBuilder.putString(ApiParam.VIDEO_ID, videoId);
        // Both null and "" leave the anchor out, since TextUtils.isEmpty treats them alike.
        if (!TextUtils.isEmpty(anchor)) {
            requestBuilder.putString(ApiParam.ANCHOR, anchor);
        }
        // count is boxed, so null leaves the parameter out, while zero is still sent.
        if (count != null) {
            requestBuilder.putInt(ApiParam.COUNT, count.intValue());
        }
    }

    @Override
    public String getMethod() {
        return "video.getDonatesTop";
    }
}
