/*
 * Builds the group.setMainPhoto call from the group id and upload token fixed at construction.
 */
package ru.ok.api.users.request.group;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.request.BaseRequest;

/**
 * "group.setMainPhoto": makes the uploaded photo (by its upload token) the group's main photo.
 */
public final class SaveToGroupRequest extends BaseRequest {
    private final String groupId;
    private final String token;

    public SaveToGroupRequest(String groupId, String token) {
        this.groupId = groupId;
        this.token = token;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        // Both values are put on every call with no emptiness check, unlike the optional album
        // type and group of PhotoUploadUrlRequest, so an empty id or token is sent as given.
        builder.putString(ApiParam.GID, groupId).putString(ApiParam.TOKEN, token);
    }

    @Override
    public String getMethod() {
        return "group.setMainPhoto";
    }
}
