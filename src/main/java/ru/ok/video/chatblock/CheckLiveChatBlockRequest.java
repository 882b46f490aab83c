/*
 * Builds a video.checkLiveChatBlock API call that carries one parameter, the block user id given
 * at construction, which fillParams passes to the builder as given.
 */
package ru.ok.video.chatblock;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class CheckLiveChatBlockRequest extends BaseRequest {

    final String blockUserId;

    public CheckLiveChatBlockRequest(String blockUserId) {
        this.blockUserId = blockUserId;
    }

    @Override
    public void fillParams(RequestBuilder<?> requestBuilder) throws RequestException {
        requestBuilder.putString(ApiParam.BLOCK_USER_ID, blockUserId);
    }

    @Override
    public String getMethod() {
        return "video.checkLiveChatBlock";
    }
}
