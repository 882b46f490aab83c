package ru.ok.streamer.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.camera.CameraApp.waitFor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.karaoke.HeadsetUtils;
import ru.ok.streamer.ui.karaoke.LyricsPanel;
import ru.ok.streamer.ui.karaoke.lyrics.LyricsLayout;

/** Karaoke while live: a song from the top list (headphones asked for first), the audio filters, the song chooser. */
@RunWith(AppTestRunner.class)
public class KaraokeAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @Test
    public void chooseTrackFiltersAndHeadphonesDialog() throws Exception {
        MainApplication app = CameraApp.device();
        for (String id : new String[]{"8001", "8002"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HeadsetUtils.getTracksDir(app) + "/" + id + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(6000, 0));
        }
        CameraCaptureActivity camera = chooseHighwaySong(app);
        // the song's lyrics and backing track download, and the lyrics show
        File tracks = new File(HeadsetUtils.getTracksDir(app));
        waitFor(() -> new File(tracks, "8002.mp3").exists() && camera.findViewById(R.id.lyrics).getVisibility() == View.VISIBLE);
        // the countdown, then the song plays: its controls come on
        waitFor(() -> camera.findViewById(R.id.iv_filters).isClickable());
        // the song's controls show whole, above the screen's bottom edge
        android.graphics.Rect shown = new android.graphics.Rect();
        View controls = camera.findViewById(R.id.ll_player_controls);
        assertTrue(controls.getGlobalVisibleRect(shown) && shown.height() == controls.getHeight());
        // an empty line, then a line per pair of the song's lines
        assertEquals(2, ((LyricsLayout) camera.findViewById(R.id.lyrics)).getChildCount());
        // the song's line reads as words
        assertEquals("Drive on", ((TextView) ((LyricsLayout) camera.findViewById(R.id.lyrics)).getChildAt(1)).getText().toString().trim());
        // headphones plugged in: the audio filters; an effect other than the original one brings up the filters alert
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.iv_filters).performClick();
        RecyclerView effects = camera.findViewById(R.id.rv_audio_filters);
        waitFor(() -> effects.getChildCount() > 1);
        // the panel reads as meant: its title over the effects, and the way back
        assertEquals("Effects", ((TextView) camera.findViewById(R.id.tv_filters_title)).getText().toString());
        assertEquals("Back", ((TextView) camera.findViewById(R.id.btn_back)).getText().toString());
        effects.getChildAt(1).performClick();
        waitFor(() -> camera.findViewById(R.id.alert_filters).getVisibility() == View.VISIBLE);
        // the song list: the chooser, by genre; the first genre's song plays next
        camera.findViewById(R.id.btn_back).performClick();
        camera.findViewById(R.id.iv_change_track).performClick();
        waitFor(() -> CameraApp.fragment(camera, "ChooseTrackFragment") != null);
        View chooser = CameraApp.fragment(camera, "ChooseTrackFragment").getView();
        RecyclerView genreSongs = chooser.findViewById(R.id.rv_tracks);
        waitFor(() -> songs(genreSongs).equals(java.util.List.of("Moscow Nights")));
        chooser.findViewById(R.id.rl_categories).performClick();
        ((Spinner) chooser.findViewById(R.id.spinner_categories)).setSelection(1);
        waitFor(() -> songs(genreSongs).equals(java.util.List.of("Highway Song")));
        chooser.findViewById(R.id.rl_categories).performClick();
        ((Spinner) chooser.findViewById(R.id.spinner_categories)).setSelection(0);
        waitFor(() -> songs(genreSongs).equals(java.util.List.of("Moscow Nights")));
        genreSongs.getChildAt(0).performClick();
        waitFor(() -> CameraApp.fragment(camera, "ChooseTrackFragment") == null && new File(tracks, "8001.json").exists());
        waitFor(() -> ((LyricsLayout) camera.findViewById(R.id.lyrics)).getChildCount() == 3
                && camera.findViewById(R.id.iv_filters).isClickable());
        // the chooser's search starts empty, with its hint
        camera.findViewById(R.id.iv_change_track).performClick();
        waitFor(() -> CameraApp.fragment(camera, "ChooseTrackFragment") != null);
        CameraApp.fragment(camera, "ChooseTrackFragment").getView().findViewById(R.id.iv_search).performClick();
        waitFor(() -> CameraApp.fragment(camera, "TrackSearchFragment") != null);
        EditText query = camera.findViewById(R.id.search_input);
        assertEquals("", query.getText().toString());
        assertEquals(app.getString(R.string.hint_search2), query.getHint().toString());
        // back from the search and the chooser to the song
        while (CameraApp.fragment(camera, "ChooseTrackFragment") != null) {
            camera.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // the stream stops: its statistics count the two songs
        camera.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment stop = (DialogFragment) CameraApp.fragment(camera, "StreamFinishDialogFragment");
        ((AlertDialog) stop.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> CameraApp.fragment(camera, "ProcessStreamFragment") != null);
        View stats = CameraApp.fragment(camera, "ProcessStreamFragment").getView();
        waitFor(() -> stats.findViewById(R.id.stats_content) != null
                && stats.findViewById(R.id.stats_content).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) stats.findViewById(R.id.stats_songs).findViewById(R.id.count_text)).getText().toString());
    }

    /** Stopped in its countdown, the song does not start. */
    @Test
    public void stopInTheCountdown() throws Exception {
        MainApplication app = CameraApp.device();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HeadsetUtils.getTracksDir(app) + "/8002.mp3"),
                new ShadowMediaPlayer.MediaInfo(6000, 0));
        CameraCaptureActivity camera = chooseHighwaySong(app);
        waitFor(() -> camera.findViewById(R.id.lyrics).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.iv_stop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(((LyricsPanel) camera.findViewById(R.id.panel_lyrics)).isPlaying());
    }

    /** The server names hashtags that start karaoke: the camera, opened before any title is typed, goes live as usual. */
    @Test
    public void autostartHashtagsBeforeAnyTitle() throws Exception {
        try (java.io.InputStream in = new java.net.URL("https://api.ok.ru/stub/settings?karaoke.hashtag.autostart=%23sing").openStream()) {
            in.readAllBytes();
        }
        MainApplication app = CameraApp.device();
        waitFor(() -> "#sing".equals(ru.ok.streamer.app.pms.PMS.getString("karaoke.hashtag.autostart", null)));
        CameraCaptureActivity camera = CameraApp.open(app);
        CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Evening songs");
        assertTrue(camera.findViewById(R.id.live_layout).isShown());
    }

    /** Live, with Highway Song chosen from the karaoke menu; no headset: the headphones dialog first. */
    private static CameraCaptureActivity chooseHighwaySong(MainApplication app) throws Exception {
        CameraCaptureActivity camera = CameraApp.open(app);
        CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Karaoke night");

        CameraApp.menu(camera, R.string.menu_karaoke);
        RecyclerView songs = camera.findViewById(R.id.rv_tracks);
        waitFor(() -> songs.getChildCount() == 2);
        songs.getChildAt(1).performClick(); // Highway Song
        waitFor(() -> dialog(camera) != null);
        dialog(camera).getDialog().findViewById(R.id.btn_ok).performClick();
        return camera;
    }

    /** The titles of a song list's rows. */
    private static java.util.List<String> songs(RecyclerView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!title(list.getChildAt(i)).isEmpty()) {
                titles.add(title(list.getChildAt(i)));
            }
        }
        return titles;
    }

    /** A song row's title; "" for the list's other rows (its loading footer). */
    private static String title(View song) {
        TextView title = song.findViewById(R.id.tv_title);
        return title == null ? "" : title.getText().toString();
    }

    private static DialogFragment dialog(CameraCaptureActivity camera) {
        return (DialogFragment) camera.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().orElse(null);
    }
}
