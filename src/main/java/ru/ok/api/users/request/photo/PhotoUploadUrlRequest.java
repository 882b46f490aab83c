/*
 * Builds the upload-slot request: count is always put, while the album type and group id are added
 * only when they are non-empty.
 */
package ru.ok.api.users.request.photo;

import android.text.TextUtils;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.request.BaseRequest;
import ru.ok.request.ParamsRequest;

/**
 * "photosV2.getUploadUrl": asks for count upload slots; the answer holds "upload_url" and
 * "photo_ids". The album type and group are sent only when given.
 */
public final class PhotoUploadUrlRequest extends BaseRequest {
    private final String albumType;
    private final String groupId;
    private final int count;

    public PhotoUploadUrlRequest(String albumType, String groupId, int count) {
        this.albumType = albumType;
        this.groupId = groupId;
        this.count = count;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        // A count of zero or below is sent unchanged, since no range check is made here.
        builder.putInt(ApiParam.COUNT, count);
        // TextUtils.isEmpty treats null and "" alike, so an empty album type adds no album_type
        // key at all rather than an empty one; the same holds for the group id below.
        if (!TextUtils.isEmpty(albumType)) {
            builder.putString(new ParamsRequest.NamedParamKey("album_type"), albumType);
        }
        if (!TextUtils.isEmpty(groupId)) {
            builder.putString(ApiParam.GID, groupId);
        }
    }

    @Override
    public String getMethod() {
        return "photosV2.getUploadUrl";
    }
}
