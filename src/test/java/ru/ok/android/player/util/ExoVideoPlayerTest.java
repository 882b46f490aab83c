/*
 * Creates an ExoVideoPlayer on the Robolectric application, records what its Player.Listener
 * hears, and checks that play followed by pause produces exactly onResumed then onPaused, in that
 * order.
 */
package ru.ok.android.player.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.ok.android.video.player.Player;

/** What the player tells its listeners as the user plays and pauses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExoVideoPlayerTest {

    @Test
    public void playAndPauseAreHeardAsResumedAndPaused() {
        ExoVideoPlayer player = new ExoVideoPlayer(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        player.addListener(new Player.Listener() {
            @Override
            public void onResumed(@NonNull Player p) {
                heard.add("resumed");
            }

            @Override
            public void onPaused(@NonNull Player p) {
                heard.add("paused");
            }
        });
        player.play();
        // The main looper is idled after each call so that anything play posts runs before pause
        // is issued.
        shadowOf(Looper.getMainLooper()).idle();
        player.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // release comes after both events; the assertion expects it to add nothing further to the
        // list.
        player.release();
        assertEquals(List.of("resumed", "paused"), heard);
    }
}
