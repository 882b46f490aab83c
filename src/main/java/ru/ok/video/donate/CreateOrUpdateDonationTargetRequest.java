/*
 * Serves both the create and the update call for a donation target. Whether targetId is null picks
 * the API method in getMethod and also decides whether the id is sent in fillParams, so the method
 * and its parameters always match.
 */
package ru.ok.video.donate;

import android.text.TextUtils;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class CreateOrUpdateDonationTargetRequest extends BaseRequest {

    private final Long targetId;
    private final long finVal;
    private final Long curVal;
    private final String description;

    /**
     * The target id comes last in the parameter list although it is the first field; null here
     * selects the create call.
     */
    public CreateOrUpdateDonationTargetRequest(long finVal, Long curVal, String description, Long targetId) {
        super();
        this.targetId = targetId;
        this.finVal = finVal;
        this.curVal = curVal;
        this.description = description;
    }


    @Override
    public String getMethod() {
        // For example, targetId null gives video.createDonationTarget, and targetId 5 gives
        // video.updateDonationTarget with 5 sent as the target id.
        return targetId != null ? "video.updateDonationTarget" : "video.createDonationTarget";
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) {
        // finVal is always sent. curVal is sent only when non-null, and the description is skipped
        // when it is null or empty.
        requestBuilder.putLong(ApiParam.DONATE_DONATION_TARGET_FIN_VAL, finVal);
        if (curVal != null) {
            requestBuilder.putLong(ApiParam.DONATE_DONATION_TARGET_CUR_VAL, curVal.longValue());
        }
        if (!TextUtils.isEmpty(description)) {
            requestBuilder.putString(ApiParam.DESCRIPTION, description);
        }
        if (targetId != null) {
            requestBuilder.putLong(ApiParam.DONATE_DONATION_TARGET_ID, targetId.longValue());
        }
    }


}
