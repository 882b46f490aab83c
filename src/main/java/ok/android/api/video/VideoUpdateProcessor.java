/*
 * Command that changes a video's title, following the same build-and-run pattern as
 * VideoDeleteProcessor. buildArgs stores the id, the title and the receiver in the extras, and run
 * echoes the id into outData so the receiver knows which video was changed. It returns 0 only for
 * HTTP 200 with an empty body and 2 otherwise, never 1, so ApiService never schedules it for
 * retry.
 */
package ok.android.api.video;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import ok.android.client.ApiClient;
import ru.ok.json.JsonBody;
import ru.ok.a.p.video.VideoUpdateRequest;
import ru.ok.streamer.api.command.Command;

public class VideoUpdateProcessor extends Command {
	
	private static final String COMMAND_NAME = "VIDEO_UPDATE";

	private static final String VIDEO_TITLE = "VIDEO_TITLE";
	private static final String VIDEO_ID= "VIDEO_ID";
	
	public static Bundle buildArgs(String videoId, String title, ResultReceiver resultReceiver) {
		Bundle data = commandBundle(COMMAND_NAME);
		data.putParcelable("RESULT_RECEIVER", resultReceiver);
		
		data.putString(VIDEO_ID, videoId);
		// A null title is stored as is and reaches the request unchanged.
		data.putString(VIDEO_TITLE, title);
		return data;
	}

	@Override
	protected int run(Context context, Bundle inData, Bundle outData) throws Exception {
		String videoId = inData.getString(VIDEO_ID);
		String title = inData.getString(VIDEO_TITLE);

		outData.putString(VIDEO_ID, videoId);
		
		// Only the id and title are given; the other three request arguments are passed as null.
		VideoUpdateRequest req = new VideoUpdateRequest(videoId, title, null, null, null);

		// An exception thrown here leaves outData holding just the id, and the result code is
		// decided by the Command base class.
		final JsonBody result = ApiClient.getInstance().execute(req);

		// 0: success, 2: failure
		return result.code == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(result.getText()) ? 0 : 2;
	}

}
