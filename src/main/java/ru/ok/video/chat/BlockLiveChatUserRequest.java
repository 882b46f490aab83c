/*
 * Describes a video.blockLiveChatUser call carrying a user id and a boolean block flag, both fixed
 * at construction.
 */
package ru.ok.video.chat;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public final class BlockLiveChatUserRequest extends BaseRequest {

    private final String userId;
    private final boolean block;

    public BlockLiveChatUserRequest(String userId, boolean block) {
        super();
        this.userId = userId;
        this.block = block;
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) throws RequestException {
        // Both parameters are written on every call, with no check of the id; the flag is sent
        // whether it is true or false.
        requestBuilder
                .putString(ApiParam.BLOCK_USER_ID, userId)
                .putBoolean(ApiParam.BLOCK, block);
    }

    @Override
    public String getMethod() {
        return "video.blockLiveChatUser";
    }
}
