/*
 * Builds the argument Bundle read by player fragments, and declares what a player exposes to its
 * host: the data manager behind its video and an active flag.
 */
package ru.ok.streamer.ui.player;

import android.os.Bundle;

import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.api.video.model.Stream;
import ru.ok.streamer.chat.PlayerDataManager;

public interface PlayerParams {
	static Bundle createArgs(Stream stream, long position, String place, ChannelsBundle response, int videoPosition) {
		// Same as the full overload with an initial buffer of 0 milliseconds.
		return createArgs(stream, position, place, response, videoPosition, 0);
	}
	static Bundle createArgs(Stream stream, long position, String place, ChannelsBundle response, int videoPosition, int initialBufferMilliseconds) {
		Bundle args = new Bundle();
		args.putParcelable("input_param_video", stream);
		args.putString("input_param_place", place);
		args.putParcelable("input_param_response", response);
		args.putLong("input_param_position", position);
		// Readers must use these exact keys; the video index goes under "video-pos", apart from
		// the playback position stored as a long.
		args.putInt("video-pos", videoPosition);
        args.putInt("input_param_buffer_ms", initialBufferMilliseconds);
		return args;
	}

	PlayerDataManager getVideoSource();

	void setActive(boolean active);
}
