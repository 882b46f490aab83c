/*
 * Builds one page of video.getChannelSubscribers for a channel owned by a user or a group, paging
 * with an anchor and a fixed page size of 25.
 */
package ru.ok.api.video.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest.ChannelType;

public class GetChannelSubscribersRequest extends BaseRequest {
    final String anchor;
    final String gid;
    private final String ownerAlbumType;
    final String userId;

    public GetChannelSubscribersRequest(String userId, String gid, ChannelType ownerGroupType, String anchor) {
        this.userId = userId;
        this.gid = gid;
        this.ownerAlbumType = ownerGroupType.toString();
        this.anchor = anchor;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.OWNER_ALBUM_TYPE, this.ownerAlbumType);
        // A user id takes precedence: with both ids set only USER_ID is sent, and with neither set
        // no owner parameter is written at all.
        if (this.userId != null) {
            builder.putString(ApiParam.USER_ID, this.userId);
        } else if (this.gid != null) {
            builder.putString(ApiParam.GID, this.gid);
        }
        // A null anchor omits the parameter; passing an anchor continues paging from an earlier
        // response.
        if (this.anchor != null) {
            builder.putString(ApiParam.ANCHOR, this.anchor);
        }
        builder.putInt(ApiParam.COUNT, 25);
    }

    @Override
    public String getMethod() {
        return "video.getChannelSubscribers";
    }
}
