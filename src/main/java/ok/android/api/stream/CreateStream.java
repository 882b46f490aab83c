/*
 * Creates a live stream and gathers what the caller needs to show it. createBundle packs the
 * stream options. run reads them back and sends a CreateLiveVideoRequest, then parses the returned
 * ShareInfo and fetches its permalink with a second request. When the ShareInfo carries info, a
 * third request refreshes its broadcasting flag. The calls run one after another, and output is
 * written only at the end, so an exception from any of them leaves it without "stream" and
 * "permalink".
 */
package ok.android.api.stream;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import ok.android.client.ApiClient;

import ru.ok.video.stream.PermalinkParser;
import ru.ok.video.stream.StreamInfoParser;
import ru.ok.json.JsonBody;
import ru.ok.api.video.model.Stream;
import ru.ok.video.sharing.Privacy;
import ru.ok.video.sharing.ShareInfo;
import ru.ok.video.parser.VideoListParser;
import ru.ok.a.p.video.VideoGetRequest;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideosGetRequest;
import ru.ok.video.live.CreateLiveVideoRequest;
import ru.ok.streamer.api.command.Command;

public class CreateStream extends Command {
    /**
     * privacy is stored as a Serializable and restrict_to as a string list; run reads each back
     * under the same key and casts privacy back to Privacy.
     */
    public static Bundle createBundle(String title, Location location, boolean record, boolean blockComments, String group, ResultReceiver resultReceiver, Privacy privacy, ArrayList<String> restrict_to, boolean streamCall, boolean donationAllowed) {
        Bundle args = commandBundle("CREATE_STREAM");
        args.putString("title",title);
        args.putParcelable("location",location);
        args.putBoolean("record",record);
        args.putBoolean("block-comments",blockComments);
        args.putParcelable("RESULT_RECEIVER",resultReceiver);
        args.putString("title",title);
        args.putString("group_id",group);
        args.putSerializable("privacy",privacy);
        args.putStringArrayList("restrict_to",restrict_to);
        args.putBoolean("stream_call",streamCall);
        args.putBoolean("is-donation-allowed",donationAllowed);
        return args;
    }

    @Override
    protected int run(Context context, Bundle input, Bundle output) throws Exception {
        String name = input.getString("title");
        Location location = input.getParcelable("location");
        // A bundle without "record" means recording is on; "block-comments" and the two later
        // booleans default to false.
        boolean record = input.getBoolean("record",true);
        boolean blockComments = input.getBoolean("block-comments",false);
        String group = input.getString("group_id");
        Privacy privacy = (Privacy)input.getSerializable("privacy");
        ArrayList<String> restrict_to = input.getStringArrayList("restrict_to");
        boolean streamCall = input.getBoolean("stream_call");
        boolean donate = input.getBoolean("is-donation-allowed");

        CreateLiveVideoRequest request = new CreateLiveVideoRequest(name,location,record,blockComments,group,privacy,restrict_to,streamCall,donate);

        final JsonBody response = ApiClient.getInstance().send(request);


        ShareInfo vi = StreamInfoParser.INSTANCE.parseStreamInfo(response);

        // This request needs the id parsed from the create response, so it must follow that call.
        VideosGetRequest permalinkRequest = new VideosGetRequest(Collections.singletonList(vi.id), VideoListField.PERMALINK);

        String permalink;
        permalink = PermalinkParser.getPermalink(ApiClient.getInstance().send(permalinkRequest));

        // Without info there is nowhere to keep the broadcasting flag, so the video lookup is
        // skipped.
        if(vi.info != null) {
            VideoGetRequest videoRequest = new VideoGetRequest(Collections.singletonList(vi.id), VideoGetRequest.VideoField.values());

            final JsonBody videoResponse = ApiClient.getInstance().send(videoRequest);

            ArrayList<Stream> streams = new VideoListParser(videoResponse).parseVideos();

            if(streams != null) {
                // The first entry with the new stream's id decides whether it is broadcasting.
                for(Stream stream : streams) {
                    if (TextUtils.equals(stream.id, vi.id)) {
                        // A stream without live info counts as not broadcasting; if no entry
                        // matches, the flag keeps the value it was parsed with.
                        vi.info.broadcasting = stream.liveInfo != null && stream.liveInfo.broadcasting;
                        break;
                    }
                }
            }
        }

        output.putParcelable("stream",vi);
        // permalink is whatever PermalinkParser returned for the lookup, stored next to the
        // stream.
        output.putString("permalink",permalink);
        return 0;
    }
}
