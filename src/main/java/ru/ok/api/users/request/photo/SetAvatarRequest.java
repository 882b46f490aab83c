/*
 * Builds photos.setUserMainPhoto from the single photo id given at construction; fillParams always
 * puts that id and nothing else.
 */
package ru.ok.api.users.request.photo;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.request.BaseRequest;

/**
 * "photos.setUserMainPhoto": makes the given photo the current user's avatar.
 */
public final class SetAvatarRequest extends BaseRequest {
    private final String photoId;

    public SetAvatarRequest(String photoId) {
        this.photoId = photoId;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        // No user id is put, so which user's avatar changes is not chosen by this request.
        builder.putString(ApiParam.PHOTO_ID, photoId);
    }

    @Override
    public String getMethod() {
        return "photos.setUserMainPhoto";
    }
}
