/*
 * Command that deletes one video by id. buildArgs prepares the extras ApiService uses to find and
 * run it, and run echoes the id into outData so the receiver knows which video the result
 * concerns. Success requires HTTP 200 and an empty body; anything else returns 2. Code 1 is never
 * returned, so the command is never scheduled for retry.
 */
package ok.android.api.video;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import ok.android.client.ApiClient;
import ru.ok.json.JsonBody;
import ru.ok.a.p.video.VideoDeleteRequest;
import ru.ok.streamer.api.command.Command;

public class VideoDeleteProcessor extends Command {
	
	private static final String COMMAND_NAME = "VIDEO_DELETE";

	private static final String VIDEO_ID= "VIDEO_ID";
	
	/**
	 * The returned bundle is meant as the extras of an ApiService intent. The receiver travels
	 * under the key ApiService reads.
	 */
	public static Bundle buildArgs(String videoId, ResultReceiver resultReceiver) {
		Bundle data = commandBundle(COMMAND_NAME);
		data.putParcelable("RESULT_RECEIVER", resultReceiver);
		
		data.putString(VIDEO_ID, videoId);
		return data;
	}

	@Override
	protected int run(Context context, Bundle inData, Bundle outData) throws Exception {
		String videoId = inData.getString(VIDEO_ID);

		// Written before the request, so the id is already in outData if the request throws.
		outData.putString(VIDEO_ID, videoId);
		
		VideoDeleteRequest req = new VideoDeleteRequest(videoId);

		// A 200 reply with any body text returns 2, as does an empty reply with a non-200 code.
		final JsonBody result = ApiClient.getInstance().execute(req);
		// 0: success, 2: failure
		return result.code == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(result.getText()) ? 0 : 2;
	}

}
