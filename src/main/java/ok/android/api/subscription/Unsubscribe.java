/*
 * Reverses Subscribe: it reads the same USER_ID and GROUP_ID keys that Subscribe.createBundle
 * writes, sends an UnsubscribeByAlbumOwnerRequest for the LIVE channel type, and stores the
 * SuccessUtils verdict under RESULT.
 */
package ok.android.api.subscription;

import android.content.Context;
import android.os.Bundle;

import ok.android.client.ApiClient;

import ru.ok.json.JsonBody;
import ru.ok.response.SuccessUtils;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.streamer.api.command.Command;

/**
 * This class has no createBundle of its own, so the input bundle must carry these exact key names.
 */
public class Unsubscribe extends Command {

    @Override
    protected int run(Context context, Bundle input, Bundle output) throws Exception {

        String userId = input.getString("USER_ID");
        String groupId = input.getString("GROUP_ID");
        UnsubscribeByAlbumOwnerRequest request = new UnsubscribeByAlbumOwnerRequest(userId, groupId, ChannelsByOwnerRequest.ChannelType.LIVE);
        JsonBody result = ApiClient.getInstance().send(request);
        boolean isSuccess = SuccessUtils.isSuccess(result);
        output.putBoolean("RESULT", isSuccess);
        return 0;
    }
}
