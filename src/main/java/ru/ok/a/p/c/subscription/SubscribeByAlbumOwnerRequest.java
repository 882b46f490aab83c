/*
 * Describes a video.subscribeByAlbumOwner call for an owner's channels of the given ChannelType.
 * The owner can be a user, a group or both: each id is sent only when non-null, while the album
 * type is always sent.
 */
package ru.ok.a.p.c.subscription;

import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public final class SubscribeByAlbumOwnerRequest extends BaseRequest {

    private final String userId;
    private final String groupId;
    private final ChannelsByOwnerRequest.ChannelType ownerAlbumType;

    public SubscribeByAlbumOwnerRequest(String userId, String groupId, ChannelsByOwnerRequest.ChannelType ownerAlbumType) {
        this.userId = userId;
        this.groupId = groupId;
        this.ownerAlbumType = ownerAlbumType;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        if(userId != null)
            builder.putString(ApiParam.USER_ID, userId);
        if(groupId != null)
            builder.putString(ApiParam.GID, groupId);
        // ownerAlbumType must be non-null, because name() is called on it here.
        builder.putString(ApiParam.OWNER_ALBUM_TYPE, ownerAlbumType.name());
    }

    @Override
    public String getMethod() {
        return "video.subscribeByAlbumOwner";
    }
}
