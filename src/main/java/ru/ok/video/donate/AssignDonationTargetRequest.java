/*
 * Describes a video.assignDonationTarget call pairing a video id with a donation target id. Both
 * values are fixed at construction.
 */
package ru.ok.video.donate;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class AssignDonationTargetRequest extends BaseRequest{

    private final String videoId;
    private final long donationTargetId;

    public AssignDonationTargetRequest(String videoId, long donationTargetId) {
        this.videoId = videoId;
        this.donationTargetId = donationTargetId;
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) {
        // Neither value is optional here: both are written on every call, and the target id is not
        // checked for zero or negative values.
        requestBuilder.putString(ApiParam.VIDEO_ID, videoId);
        requestBuilder.putLong(ApiParam.DONATE_DONATION_TARGET_ID, donationTargetId);
    }

    @Override
    public String getMethod() {
        return "video.assignDonationTarget";
    }
}
