package ru.ok.api.users.request.photo;

import android.text.TextUtils;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.request.BaseRequest;

/**
 * "photosV2.commit": confirms an uploaded photo by its slot id and upload token; the answer's
 * "photos" array carries each photo's "status" and "assigned_photo_id". The comment is optional.
 */
public final class PhotoStatusRequest extends BaseRequest {
    private final String photoId;
    private final String token;
    private final String comment;

    public PhotoStatusRequest(String photoId, String token, String comment) {
        this.photoId = photoId;
        this.token = token;
        this.comment = comment;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.PHOTO_ID, photoId).putString(ApiParam.TOKEN, token);
        if (!TextUtils.isEmpty(comment)) {
            builder.putString(ApiParam.COMMENT, comment);
        }
    }

    @Override
    public String getMethod() {
        return "photosV2.commit";
    }
}
