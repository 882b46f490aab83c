/*
 * Describes a video.createDonate call built from a gift id, an rid, a video id, an amount, an
 * optional message and an optional anonymity flag. fillParams always writes the four required
 * values, then adds the optional ones only when they are set.
 */
package ru.ok.video.donate;

import android.text.TextUtils;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class CreateDonateRequest extends BaseRequest {

    private final long giftId;
    private final String rid;
    private final String videoId;
    private final int amount;
    private final String message;
    /**
     * Boxed so it can hold three states: null means the flag is not sent at all.
     */
    private final Boolean anonymous;

    public CreateDonateRequest(long giftId, String rid, String videoId, int amount, String message, Boolean anonymous) {
        super();
        this.giftId = giftId;
        this.rid = rid;
        this.videoId = videoId;
        this.amount = amount;
        this.message = message;
        this.anonymous = anonymous;
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) {
        // These four are written unconditionally; a zero amount or gift id is sent as it is.
        requestBuilder
                .putLong(ApiParam.DONATE_GIFTID, giftId)
                .putString(ApiParam.DONATE_RID, rid)
                .putString(ApiParam.VIDEO_ID, videoId)
                .putInt(ApiParam.DONATE_AMOUNT, amount);
        // TextUtils.isEmpty treats null and "" alike, so neither is sent; a message made only of
        // spaces is still sent.
        if (!TextUtils.isEmpty(message)) {
            requestBuilder.putString(ApiParam.DONATE_MESSAGE, message);
        }
        // Only null skips the parameter; true and false are both sent explicitly.
        if (anonymous != null) {
            requestBuilder.putBoolean(ApiParam.DONATE_ANONYM, anonymous.booleanValue());
        }
    }

    @Override
    public String getMethod() {
        return "video.createDonate";
    }
}
