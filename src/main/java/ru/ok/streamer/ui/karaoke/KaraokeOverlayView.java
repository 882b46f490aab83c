/*
 * Hosts the tracks, lyrics and filters panels plus a progress bar, shows one panel at a time, and
 * connects their callbacks to two owner interfaces: OverlayListener for the player and playback,
 * and KaraokeController for screen-level events. A picked track goes through playTrack, possibly
 * through a headphones dialog, and then to setLoadingNewTrackMode; the lyrics panel then calls
 * back here to prepare, play, pause and report progress. Both setListener overloads must be called
 * before show, applyMode, playTrack or any panel callback, because most of these paths use the
 * listeners without null checks.
 */
package ru.ok.streamer.ui.karaoke;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import core.live.media.AudioMixer;
import ru.ok.live.R;
import ru.ok.media.MediaControl;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.karaoke.model.AudioFilter;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;

public class KaraokeOverlayView extends RelativeLayout {
    private TracksPanel tracksPanel;
    private FiltersPanel filtersPanel;
    private LyricsPanel lyricsPanel;
    private ProgressBar progressBar;

    private OverlayListener listener;
    /**
     * The three panels that showOnly switches between by comparing view ids.
     */
    private List<View> panels;

    /**
     * False from setLoadingNewTrackMode until the lyrics panel calls prepareTrack.
     */
    public boolean trackReady = true;
    /**
     * Given to the lyrics panel through getOffset; it stays 100 until setMp3Shift changes it.
     */
    private int mp3Shift = 100;
    private String defaultEffect = "original";
    /**
     * Set by the first playTrack and never cleared, so the headphones dialog is offered at most
     * once for each view.
     */
    private boolean trackQueued = false;
    /**
     * Cleared by the first onTrackStarted or by showTracks, so the tone flag is read from the
     * listener only if a track starts before showTracks runs.
     */
    private boolean firstTrackStart = true;

    public KaraokeOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    private KaraokeController controller;
    /**
     * When set, opening karaoke shows the track chooser instead of the overlay.
     */
    public boolean chooseTrackOnOpen;

    /**
     * Overload for the controller; the two setListener methods fill different fields.
     */
    public void setListener(KaraokeController controller) {
        this.controller = controller;
    }

    /**
     * Shows the lyrics while a song plays, otherwise the top tracks (loaded again, none picked).
     */
    public void show() {
        if (isLyricsPlaying()) {
            showLyrics();
        } else {
            showOnly(tracksPanel);
            tracksPanel.loadTracks(false);
        }
        controller.onKaraokeStateChanged(true);
    }

    /**
     * The overlay has slid out; a song may still play behind it.
     */
    public void onHidden() {
        controller.onKaraokeStateChanged(false);
    }

    /**
     * The ripple marks the karaoke button while a song plays with the overlay hidden.
     */
    public boolean isRippleEnabled() {
        return isLyricsPlaying();
    }

    /**
     * A ripple with filters: an audio effect other than the default is applied.
     */
    public boolean hasRippleFilters() {
        return isEffectChanged();
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.karaoke_panel_karaoke, this);

        tracksPanel = findViewById(R.id.panel_songs);
        lyricsPanel = findViewById(R.id.panel_lyrics);
        filtersPanel = findViewById(R.id.panel_filters);
        progressBar = findViewById(R.id.pb_progress);

        // Every listed panel other than the target becomes GONE, so their order in the list does
        // not matter.
        panels = new ArrayList<>();
        panels.add(tracksPanel);
        panels.add(lyricsPanel);
        panels.add(filtersPanel);

        // Listeners are attached during construction, before any owner listener exists; their
        // bodies read listener and controller only when they are called.
        setupListeners();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Setting a no-op handler makes the overlay clickable, so taps on it do not reach the
        // views underneath.
        setOnClickListener(KaraokeOverlayView::onOverlayClick);
    }

    public void onStop() {
    }

    private static void onOverlayClick(View v) {
        // Consume clicks
    }

    private void setHeight(int height) {
        getLayoutParams().height = height;
        requestLayout();
    }

    public void applyMode(int mode) {
        // The listener must be set, but the player may be null. In that case only the filters
        // panel changes. Mode 1 plays unmuted at volume 0.65; other modes mute at volume 0. The
        // mic gain is 0.6 either way.
        MediaControl player = listener.getPlayer();

        if (player != null) {
            boolean muted = mode != 1;
            player.setMuted(muted);
            player.setVolume(muted ? 0.f : .65f);
            player.setMicGain(0.6f);
        }

        filtersPanel.applyMode(mode);
    }

    public void applyOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The overlay is 15dp taller than its panels container in each orientation: 195 over
            // 180 in portrait, 135 over 120 in landscape.
            setHeight((int) UiUtils.dpToPx(getContext(), 195));
            setDataLayoutHeight((int) UiUtils.dpToPx(getContext(), 180));
        } else {
            setHeight((int) UiUtils.dpToPx(getContext(), 135));
            setDataLayoutHeight((int) UiUtils.dpToPx(getContext(), 120));
        }
        filtersPanel.applyOrientation(newConfig);
        lyricsPanel.adjustForOrientation(newConfig);
        tracksPanel.applyOrientation(newConfig);
    }

    private void setDataLayoutHeight(int height) {
        // The panels container gets the same heights that FiltersPanel and HeadPhonesPanel set for
        // themselves.
        findViewById(R.id.panels).getLayoutParams().height = height;
        findViewById(R.id.panels).requestLayout();
    }

    private KaraokeTrack currentTrack;

    public void setLoadingNewTrackMode(KaraokeTrack track) {
        currentTrack = track;
        // Set back to true in the lyrics panel's prepareTrack callback; the bar also restarts at
        // 0.
        trackReady = false;
        showOnly(lyricsPanel);
        progressBar.setProgress(0);
        lyricsPanel.loadTrack(track);
    }

    public void requestClose() {
        // The controller is told first, then the overlay listener; both must be set.
        controller.onKaraokeClosed();
        listener.onClose();
    }

    public void showLyrics() {
        showOnly(lyricsPanel);
    }

    private void showOnly(View panel) {
        for (View p : panels) {
            // Because ids are compared, each panel needs a distinct id in karaoke_panel_karaoke.
            p.setVisibility(p.getId() == panel.getId() ? VISIBLE : GONE);
        }
    }

    public void playTrack(KaraokeTrack track) {
        listener.onTrackPrepare();

        // Without headphones the first track waits until the listener lets it load
        if (!trackQueued && !HeadsetUtils.isHeadsetConnected(getContext())) {
            // The dialog's dismiss callback loads the track later, and trackQueued is set on both
            // branches, so a second pick skips the dialog even if the first pick was never loaded.
            controller.showHeadphonesDialog(() -> loadTrackNow(track));
            trackQueued = true;
        } else {
            trackQueued = true;
            setLoadingNewTrackMode(track);
        }
        // Each pick resets the tone to 0, which also sends 0 to the listener's setTone through
        // onToneChanged.
        filtersPanel.setToneValue(0);
    }

    private void loadTrackNow(KaraokeTrack track) {
        setLoadingNewTrackMode(track);
    }

    private void setupListeners() {
        filtersPanel.setListener(new FiltersPanel.PanelListener() {
            @Override
            public void onBack() {
                showLyrics();
            }

            @Override
            public void onEffectChanged(AudioFilter audioFilter) {
                if (listener != null) {
                    listener.getPlayer().setTitle(audioFilter.getKey());
                    listener.setEffectActive(!audioFilter.getKey().equalsIgnoreCase("original"));
                    if (!audioFilter.getKey().equalsIgnoreCase("original")) {
                        listener.onEffectEnabled();
                        controller.showFiltersAlert();
                    }
                }
            }

            @Override
            public MediaControl getPlayer() {
                return KaraokeOverlayView.this.listener.getPlayer();
            }

            @Override
            public void onToneChanged(int shift) {
                listener.setTone(shift);
            }
        });

        tracksPanel.setListener(new TracksPanel.Callback() {
            @Override
            public void onBack() {
                showLyrics();
            }

            @Override
            public void onTrackPicked(KaraokeTrack track) {
                playTrack(track);
            }
        });

        lyricsPanel.setListener(new LyricsPanel.PlaybackListener() {
            @Override
            public void pause() {
                // The stop event goes to the controller only after setLoadingNewTrackMode has
                // stored a track.
                listener.setPlaying(false);
                if (currentTrack != null) {
                    controller.onKaraokeStopped(currentTrack.getId());
                }
            }

            @Override
            public void play() {
                listener.setPlaying(true);
                // The chat gets the song id with the start and stop events.
                if (currentTrack != null) {
                    controller.onKaraokeStarted(currentTrack.getId());
                }
            }

            @Override
            public void loadTrack(KaraokeTrack track) {
                // The lyrics panel asks for a load, and the overlay answers by seeking the player
                // to the track's start time.
                listener.seekTo(track.getStartTime());
            }

            @Override
            public MediaControl getPlayer() {
                return listener.getPlayer();
            }

            @Override
            public void showFilters() {
                showOnly(filtersPanel);
                // The filters mode follows the headset state when the filters open: 1 with a
                // headset, 0 without, and 0 also resets the effect.
                if (HeadsetUtils.isHeadsetConnected(getContext())) {
                    filtersPanel.applyMode(1);
                } else {
                    filtersPanel.applyMode(0);
                }
            }

            @Override
            public void prepareTrack(KaraokeTrack track) {
                // Marks the track ready, restarts the bar and puts the player title back to
                // defaultEffect before the listener prepares the track.
                trackReady = true;
                progressBar.setProgress(0);
                if (listener != null) {
                    listener.getPlayer().setTitle(defaultEffect);
                }
                if (listener != null) {
                    listener.prepareTrack();
                }
                if (listener != null) {
                    listener.setPlaybackPosition(-1L);
                }
                filtersPanel.setToneValue(0);
            }

            @Override
            public void showSongList() {
                requestClose();
            }

            @Override
            public void onPlaybackStopped(KaraokeTrack track) {
                if (listener != null) {
                    listener.setPlaying(false);
                }
                if (listener != null) {
                    listener.setPlaybackPosition(-1L);
                }
            }

            @Override
            public int getOffset() {
                return mp3Shift;
            }

            @Override
            public void onProgress(long packetPts, long duration) {
                if (packetPts == -1) {
                    return;
                }
                // Percent of duration; for example pts 30000 of 120000 gives 25. The float cast
                // keeps integer division from cutting the result to 0.
                progressBar.setProgress((int) (100 * ((float) packetPts / duration)));
            }
        });
    }

    public void onTrackStarted() {
        // Voice gain is set to 3.0 on every start, while the tone flag is read from the listener
        // only on the first start.
        listener.getPlayer().setVoiceGain(3.0f);
        if (firstTrackStart) {
            onStop();
            filtersPanel.setToneEnabled(listener.isToneEnabled());
        }
        firstTrackStart = false;
    }

    public void showTracks() {
        firstTrackStart = false;
        tracksPanel.loadTracks(true);
    }

    public void resetLyrics() {
        lyricsPanel.pause();
    }

    /** Pauses the lyrics and the backing track. */
    public void pause() {
        lyricsPanel.pause();
    }

    /**
     * Opens the track list and starts the first top track, as showTracks does.
     */
    public void autoStart() {
        showTracks();
    }

    /**
     * Headset plugged (1) or unplugged: headset mode (1) plays the backing track aloud in the
     * headphones, mode 0 mutes it, as when the filters open.
     */
    public void setHeadsetState(int state) {
        applyMode(state == 1 ? 1 : 0);
    }

    public void clearCache() {
        // Releases the lyrics panel first, then deletes the whole directory that
        // HeadsetUtils.getCachePath names.
        lyricsPanel.release();
        HeadsetUtils.deleteDirectory(new File(HeadsetUtils.getCachePath(getContext())));
    }

    /**
     * The camera screen's side of karaoke: opening and closing the overlay, its alerts and
     * dialogs, the music mix, and the song start and stop events it sends to the chat.
     */
    public interface KaraokeController {
        void showFiltersAlert();

        void onKaraokeRequested();

        void showChooseTrack();

        void onKaraokeClosed();

        void onKaraokeStateChanged(boolean active);

        void onKaraokeStarted(long songId);

        void onKaraokeStopped(long songId);

        void setMusicVolume(int volume);

        AudioMixer getAudioMixer();

        void showHeadphonesDialog(KaraokeHfDialogFragment.DismissListener listener);

        void onRippleStateChanged(boolean enabled);

        void onMusicLevel(int level);

        void onVoiceLevel(int level);
    }

    public interface OverlayListener {

        MediaControl getPlayer();

        void seekTo(long pts);

        void setPlaying(boolean playing);

        void setPlaybackPosition(long pts);

        void prepareTrack();

        void onClose();

        void onTrackPrepare();

        boolean isToneEnabled();

        void onEffectEnabled();

        void setTone(int value);

        void setEffectActive(boolean active);

        void onTrackLoaded(KaraokeDialogFragment.DismissListener listener);
    }

    public void setMp3Shift(int shift) {
        this.mp3Shift = shift;
    }

    public boolean isEffectChanged() {
        // Comes from the filters panel's flag, which compares keys against that panel's own
        // defaultEffect.
        return filtersPanel.isEffectChanged();
    }

    public boolean isLyricsPlaying() {
        return lyricsPanel.isPlaying();
    }

    public void setDefaultAudioEffect(String s) {
        // Kept here for the player title set in prepareTrack, and passed to the filters panel for
        // its reset and its changed-effect check.
        defaultEffect = s;
        filtersPanel.setDefaultAudioEffect(s);
    }
}
