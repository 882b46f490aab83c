/*
 * Holds orientation messages and applies each one's orientation through the callback once the
 * playback position reaches its sts timestamp. addFrame appends messages on the main thread, and
 * onPosition advances them from player position reports. reset and resume bracket one player's
 * lifetime: reset clears position and index and pauses, and resume lets onPosition act again.
 * position, index and paused are shared under the object's monitor. index marks the last applied
 * message, so messages at or below it are not applied again until reset.
 */
package ru.ok.streamer.ui.player.rtmp;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.media.BasePlayer;
import ru.ok.streamer.chat.message.OrientationMessage;

public class OrientationSync implements BasePlayer.PositionListener {

    private final List<OrientationMessage> items = new ArrayList<>();

    /**
     * -1 means no position seen since construction or reset; until then addFrame only stores
     * frames.
     */
    private long position = -1;
    /**
     * Index of the last applied item, or -1; onPosition scans from the end down to index + 1.
     */
    private int index = -1;
    private final OrientationCallback orientationCallback;
    /**
     * Starts true, so position reports are ignored until resume is called.
     */
    private boolean paused = true;

    public interface OrientationCallback {
        void setOrientation(int value);
    }

    public OrientationSync(OrientationCallback orientationCallback) {
        this.orientationCallback = orientationCallback;
    }

    public void addFrame(OrientationMessage frame) {
        ThreadUtil.checkMainThread();
        int orientation = frame.orientation;
        synchronized (this) {
            items.add(frame);
            // Example: with position 5000 a frame with sts 4000 is applied at once and becomes the
            // last applied index, so onPosition will not apply it again. Items are never removed,
            // so after reset the stored frames can be applied again.
            if (position != -1 && position >= frame.sts) {
                orientationCallback.setOrientation(orientation);
                index = items.size() - 1;
            }
        }
    }

    public void resume() {
        synchronized (this) {
            paused = false;
        }
    }

    public void reset() {
        synchronized (this) {
            position = -1;
            index = -1;
            paused = true;
        }
    }

    @Override
    public void onPosition(long position) {
        synchronized (this) {
            if (paused) {
                return;
            }
            this.position = position;
            // apply the newest not yet applied orientation whose timestamp has been reached
            for (int i = items.size() - 1; i > index; i--) {
                OrientationMessage frame = items.get(i);
                if (position >= frame.sts) {
                    orientationCallback.setOrientation(frame.orientation);
                    index = i;
                    break;
                }
            }
        }
    }
}
