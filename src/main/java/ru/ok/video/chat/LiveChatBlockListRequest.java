/*
 * Describes a video.getLiveChatBlockList call with a count and an optional anchor, both fixed at
 * construction.
 */
package ru.ok.video.chat;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public final class LiveChatBlockListRequest extends BaseRequest {

    private final String anchor;
    private final int count;

    public LiveChatBlockListRequest(String anchor, int count) {
        super();
        this.anchor = anchor;
        this.count = count;
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) throws RequestException {
        // Only a null anchor is left out; an empty string is still sent, unlike the isEmpty checks
        // in the donation requests. The count is always sent, zero included.
        if (null != anchor) {
            requestBuilder.putString(ApiParam.ANCHOR, anchor);
        }
        requestBuilder.putInt(ApiParam.COUNT, count);
    }

    @Override
    public String getMethod() {
        return "video.getLiveChatBlockList";
    }
}
