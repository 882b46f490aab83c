/*
 * Subscribes to the LIVE channel of a user or group. createBundle stores both ids and the
 * receiver; run sends a SubscribeByAlbumOwnerRequest with them and reports the outcome as the
 * boolean RESULT key.
 */
package ok.android.api.subscription;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import ok.android.client.ApiClient;

import ru.ok.json.JsonBody;
import ru.ok.response.SuccessUtils;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.streamer.api.command.Command;

public final class Subscribe extends Command {

    /**
     * Both ids are stored as given, nulls included, and passed unchanged to the request.
     */
    public static Bundle createBundle(String userId , String groupId,
            ResultReceiver resultReceiver) {
        Bundle args = commandBundle("SUBSCRIBE");
        args.putParcelable("RESULT_RECEIVER", resultReceiver);
        args.putString("USER_ID", userId);
        args.putString("GROUP_ID", groupId);
        return args;
    }

    @Override
    protected int run(Context context, Bundle input, Bundle output) throws Exception {
        String userId = input.getString("USER_ID");
        String groupId = input.getString("GROUP_ID");
        SubscribeByAlbumOwnerRequest request = new SubscribeByAlbumOwnerRequest(userId, groupId, ChannelsByOwnerRequest.ChannelType.LIVE);
        JsonBody result = ApiClient.getInstance().send(request);
        // RESULT holds whatever SuccessUtils.isSuccess reports for the response; run returns 0 in
        // both cases.
        boolean isSuccess = SuccessUtils.isSuccess(result);
        output.putBoolean("RESULT", isSuccess);
        return 0;
    }
}
