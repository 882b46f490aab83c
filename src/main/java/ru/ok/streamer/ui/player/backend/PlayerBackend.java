/*
 * Contract a playback backend offers the seamless player fragment: it receives the fragment,
 * prepares a stream, is later attached to the layout, then detached or destroyed; by default
 * position is 0 and media info is ignored.
 */
package ru.ok.streamer.ui.player.backend;

import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import ru.ok.api.video.model.Stream;
import ru.ok.streamer.chat.message.OrientationMessage;

public interface PlayerBackend {
    void attachFragment(SeamlessPlayerFragment fragment);

    boolean prepare(Stream stream);

    void detach();

    void destroy();

    void attachToLayout(FrameLayout playerContainer);

    void setAudioEnabled(boolean enabled);

    default long getPosition() {
        return 0;
    }

    default void setMediaInfo(OrientationMessage mediaInfo) {
        // do nothing
    }

    TextureView getVideoView();

    MediaController.MediaPlayerControl getPlayerControl();
}
