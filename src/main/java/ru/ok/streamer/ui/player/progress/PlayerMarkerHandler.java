/*
 * Drives a polling loop on its own Handler that reads the player position and reports which
 * orientation marker applies at that moment. Each message with what == 1001 triggers
 * pollPosition(), which reports a marker and schedules the next 1001 message. Something outside
 * must send the first 1001 message. The loop stops once the anchor view is no longer shown,
 * because then no follow-up message is queued.
 */
package ru.ok.streamer.ui.player.progress;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.List;

import ru.ok.streamer.chat.OrientationListener;
import ru.ok.streamer.chat.message.OrientationMessage;

public class PlayerMarkerHandler extends Handler {
    public int updateIntervalMs = 100;

    private final View anchorView;
    private final List<OrientationMessage> markers;
    private MediaController.MediaPlayerControl player;
    private final OrientationListener markerListener;

    public PlayerMarkerHandler(View anchorView, OrientationListener markerListener) {
        this.anchorView = anchorView;
        this.markerListener = markerListener;
        markers = new ArrayList<>();
    }

    public void setPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    public void addMarkers(List<OrientationMessage> markers) {
        if (markers.isEmpty()) {
            return;
        }
        // Appends without sorting or removing duplicates.
        this.markers.addAll(markers);
    }

    @Override
    public void handleMessage(Message msg) {

        // Returning here without rescheduling is what ends the polling loop.
        if (msg.what != 1001 || !anchorView.isShown()) {
            return;
        }

        pollPosition();
    }

    private void pollPosition() {
        int pos = player != null ? player.getCurrentPosition() : 0;
        if (pos > 0) {
            dispatchMarkerAt(pos);
        }

        Message msg = obtainMessage(1001);
        // Aligns the next tick to the next multiple of the interval. For example, position 1234
        // with interval 100 gives a delay of 100 - 34 = 66, so the next tick lands near 1300.
        // Position 0 gives a full 100.
        sendMessageDelayed(msg, updateIntervalMs - (pos % updateIntervalMs));
    }

    /**
     * Picks the last marker in list order whose sts is at or below the position. With markers
     * sorted by sts this is the latest one passed: sts 0, 5000 and 9000 at position 6000 yield the
     * 5000 marker. The listener is called on every tick, with OrientationMessage.EMPTY when no
     * marker qualifies.
     */
    private void dispatchMarkerAt(int sec) {
        OrientationMessage marker = null;
        for (int i = 0; i < markers.size(); i++) {

            OrientationMessage next = markers.get(i);
            if (sec >= next.sts) {
                marker = next;
            }
        }

        if (marker != null) {
            markerListener.onOrientation(marker);
        } else {
            markerListener.onOrientation(OrientationMessage.EMPTY);
        }
    }

}
