/*
 * Sends a request to block or unblock a user in live chat through the shared ApiClient and reports
 * whether it succeeded.
 */
package ru.ok.streamer.utils;

import ok.android.client.ApiClient;
import ru.ok.response.SuccessUtils;
import ru.ok.json2.DebugLog;
import ru.ok.video.chat.BlockLiveChatUserRequest;

public final class FlagRequest {

    public static boolean blockLiveChatUser(String userId, boolean block){
        BlockLiveChatUserRequest request = new BlockLiveChatUserRequest(userId, block);

        boolean isSuccess = false;
        try {
            isSuccess = SuccessUtils.isSuccess(ApiClient.getInstance().execute(request));
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return isSuccess;
    }
}
