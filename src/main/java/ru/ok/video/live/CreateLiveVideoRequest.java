/*
 * Builds a video.createLiveVideo API call from the broadcast settings given at construction.
 * fillParams always writes the title, the recording flag, the comment blocking flag, the donation
 * flag and stream_call. It adds the group id, the coordinates, a privacy flag and the restricted
 * user list only when each one applies.
 */
package ru.ok.video.live;

import android.location.Location;
import android.text.TextUtils;

import java.util.List;

import ru.ok.request.BaseRequest;
import ru.ok.request.ParamsRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.video.sharing.Privacy;
import ru.ok.video.params.VideoParam;

public class CreateLiveVideoRequest extends BaseRequest {

    private final String title;
    private final Location location;
    private final boolean record;
    private final boolean blockComments;
    private final boolean donatesAllowed;
    private final String gid;
    private final Privacy privacy;
    private final List<String> restrictedTo;
    private final boolean streamCall;

    /**
     * The parameter order differs from the field order: donatesAllowed comes last, after
     * streamCall, so both booleans at the end must be passed in that order.
     */
    public CreateLiveVideoRequest(String title, Location location, boolean record, boolean blockComments,
        String gid, Privacy privacy, List<String> restrictedTo, boolean streamCall, boolean donatesAllowed) {
        this.title = title;
        this.location = location;
        this.record = record;
        this.blockComments = blockComments;
        this.gid = gid;
        this.privacy = privacy;
        this.restrictedTo = restrictedTo;
        this.streamCall = streamCall;
        this.donatesAllowed = donatesAllowed;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(VideoParam.TITLE, title);
        builder.putBoolean(VideoParam.RECORD, record);
        builder.putBoolean(VideoParam.BLOCK_COMMENTS, blockComments);
        // The server flag is inverted, so donatesAllowed true sends donates_disabled false, and
        // the reverse.
        builder.putBoolean(VideoParam.BLOCK_DONATES, !donatesAllowed);

        if (gid != null) {
            builder.putString(VideoParam.GID, gid);
        }
        // Both coordinates come from the same Location, so they are sent together or not at all.
        if (location != null) {
            builder.putDouble(VideoParam.LAT, location.getLatitude());
            builder.putDouble(VideoParam.LNG, location.getLongitude());
        }

        // Only FRIENDS and LINK add a parameter; any other Privacy value, or null, sends no
        // privacy flag.
        if (privacy == Privacy.FRIENDS) {
            builder.putBoolean(ApiParam.RESTRICTED, true);
        } else if (privacy == Privacy.LINK) {
            // The key is built from its name at this point, not taken from ApiParam or VideoParam.
            builder.putBoolean(new ParamsRequest.NamedParamKey("direct_link_access"), true);
        }
        if (restrictedTo != null) {
            // The ids are joined with commas, so ["1","2"] becomes "1,2". An empty list still
            // sends an empty string, and only null skips the parameter.
            String restrictedToParam = TextUtils.join(",", restrictedTo);
            builder.putString(ApiParam.RESTRICTED_TO, restrictedToParam);
        }
        builder.putBoolean(new ParamsRequest.NamedParamKey("stream_call"), streamCall);
    }

    @Override
    public String getMethod() {
        return "video.createLiveVideo";
    }
}
