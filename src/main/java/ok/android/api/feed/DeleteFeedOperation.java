/*
 * Deletes one feed item by id and stores in RESULT whether the API response counts as success. The
 * command bundle comes from newCommandBundle with a true flag, and run reads the id back under
 * DELETE_ID.
 */
package ok.android.api.feed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import ok.android.client.ApiClient;
import ru.ok.a.stream.request.StreamDeleteRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.streamer.api.command.Command;

public class DeleteFeedOperation extends Command
{
    private static final String DELETE_ID = "DELETE_ID";

    public static Bundle buildArgs(String deleteId, ResultReceiver resultReceiver)
    {
        Bundle bundle = newCommandBundle("DELETE_FEED", true);
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);
        bundle.putString(DELETE_ID, deleteId);
        return bundle;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        String feedId = args.getString(DELETE_ID);
        StreamDeleteRequest request = new StreamDeleteRequest(feedId);
        // A false RESULT still returns 0; only an exception from execute makes run fail.
        result.putBoolean("RESULT", SuccessUtils.isSuccess(ApiClient.getInstance().execute(request)));
        return 0;
    }
}
