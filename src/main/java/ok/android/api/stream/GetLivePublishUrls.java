/*
 * Fetches the servers that live video can be published to. A single GetLivePublishServersRequest
 * is sent, PublishServersParser turns the JSON response into a list, and run returns that list
 * under "servers". createBundle only attaches the ResultReceiver.
 */
package ok.android.api.stream;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import ok.android.client.ApiClient;

import ru.ok.video.stream.PublishServersParser;
import ru.ok.json.JsonBody;
import ru.ok.video.live.GetLivePublishServersRequest;
import ru.ok.streamer.api.command.Command;

public class GetLivePublishUrls extends Command {
    static public Bundle createBundle(ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("GET_LIVE_PUBLISH_URLS");
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);
        return bundle;
    }


    @Override
    protected int run(Context context, Bundle input, Bundle output) throws Exception {
        GetLivePublishServersRequest request = new GetLivePublishServersRequest();

        final JsonBody response = ApiClient.getInstance().send(request);

        PublishServersParser parser = new PublishServersParser(response);

        // putParcelableArrayList requires the parsed list's elements to be Parcelable.
        output.putParcelableArrayList("servers", parser.parse());
        return 0;
    }
}
