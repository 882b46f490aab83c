/*
 * Extends the default ExoPlayer track selector to remember the video and audio definitions it
 * picks and, after each full selection pass, log how the picked groups compare with the groups and
 * format ids supplied through setVideoOverride and setAudioOverride. Selection results are
 * returned unchanged; the stored fields only feed logging. The setters must run before a selection
 * pass for that pass to log against them.
 */
package ru.ok.android.player.cache.dash;

import android.util.Log;
import android.util.Pair;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.concurrent.TimeUnit;

public class AdaptiveOverrideTrackSelector extends DefaultTrackSelector {

  /**
   * Three seconds expressed in milliseconds.
   */
  private static final long EXCLUSION_DURATION_MS = TimeUnit.SECONDS.toMillis(3);

  /**
   * Latest definitions from video and audio selection; video is cleared when no video track is
   * chosen, while audio keeps its previous value.
   */
  private ExoTrackSelection.Definition videoOverride;
  private ExoTrackSelection.Definition audioOverride;

  /**
   * Groups and format ids from the setters, compared by equals against the selected groups.
   */
  private TrackGroup videoTracks;
  private TrackGroup audioTracks;
  private String videoId;
  private String audioId;

  public AdaptiveOverrideTrackSelector(Context context, ExoTrackSelection.Factory factory) {
    super(context, factory);
  }

  @Override
  protected ExoTrackSelection.Definition[] selectAllTracks(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] rendererFormatSupports, int[] rendererMixedMimeTypeAdaptationSupport, Parameters params) throws ExoPlaybackException {
    // The superclass fills the stored definitions while it selects, so logging runs only after it
    // returns.
    ExoTrackSelection.Definition[] definitions = super.selectAllTracks(mappedTrackInfo, rendererFormatSupports, rendererMixedMimeTypeAdaptationSupport, params);

    logOverrides();

    return definitions;
  }

  @Override
  protected Pair<ExoTrackSelection.Definition, Integer> selectVideoTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] rendererFormatSupports, int[] mixedMimeTypeAdaptationSupports, Parameters params) throws ExoPlaybackException {
    Pair<ExoTrackSelection.Definition, Integer> result = super.selectVideoTrack(mappedTrackInfo, rendererFormatSupports, mixedMimeTypeAdaptationSupports, params);
    // A null result clears the stored definition, so a pass without video never logs against an
    // older group.
    videoOverride = result != null ? result.first : null;
    return result;
  }

  @Override
  protected Pair<ExoTrackSelection.Definition, Integer> selectAudioTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] rendererFormatSupports, int[] mixedMimeTypeSupport, Parameters params) throws ExoPlaybackException {
    Pair<ExoTrackSelection.Definition, Integer> result =
        super.selectAudioTrack(mappedTrackInfo, rendererFormatSupports, mixedMimeTypeSupport, params);

    // Unlike video, a null result leaves the previous audio definition in place.
    if (result != null) {
      audioOverride = result.first;
    }

    return result;
  }

  /**
   * Only stores the values; they take effect when the next selection pass logs against them.
   */
  public void setVideoOverride(String videoId, TrackGroup tracks) {
    this.videoTracks = tracks;
    this.videoId = videoId;

  }

  public void setAudioOverride(String audioId, TrackGroup tracks) {
    this.audioTracks = tracks;
    this.audioId = audioId;
  }

  /**
   * With videoId "720" and a matching selected group of three formats, the two other formats are
   * each logged.
   */
  private void logOverrides() {
    // instanceof also rejects a null override. Tracks are logged only when the selected group
    // equals the one given to setVideoOverride. Each format whose id differs from videoId is
    // logged.
    if (videoId != null && videoOverride instanceof ExoTrackSelection.Definition && videoTracks != null) {
      TrackGroup tracks = ((ExoTrackSelection.Definition) videoOverride).group;
      if (tracks.equals(videoTracks)) {
        for (int i = 0; i < tracks.length; i++) {
          Format format = tracks.getFormat(i);
          if (tracks.indexOf(format) == -1) {
            Log.d("AdaptiveOverridable", "format not found in video selection?");
          } else {
            if (!videoId.equals(format.id)) {
              Log.d("AdaptiveOverridable","video: blaclisting "+tracks.getFormat(i));
            }
          }
        }
      }
    }

    // Audio logging mirrors video but reports only the formats whose id equals audioId.
    if (audioId != null && audioTracks != null && audioOverride instanceof ExoTrackSelection.Definition) {
      TrackGroup tracks = ((ExoTrackSelection.Definition) audioOverride).group;
      if (tracks.equals(audioTracks)) {
        for (int i = 0; i < tracks.length; i++) {
          if (audioId.equals(tracks.getFormat(i).id)) {
            Log.d("AdaptiveOverridable","audio: accepting: "+audioOverride.group.getFormat(i));
          }
        }
      }
    }
  }
}
