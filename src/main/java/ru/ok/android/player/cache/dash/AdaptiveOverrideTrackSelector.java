package ru.ok.android.player.cache.dash;

import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.l.c_2;
import com.google.android.exoplayer2.l.f_2;
import com.google.android.exoplayer2.m_2;
import com.google.android.exoplayer2.s;
import com.google.android.exoplayer2.source.al;
import com.google.android.exoplayer2.source.am;

import java.util.concurrent.TimeUnit;

public class AdaptiveOverrideTrackSelector extends c_2 {

  /**
   * TimeUnit conversion gives 3000.
   */
  private static final long EXCLUSION_DURATION_MS = TimeUnit.SECONDS.toMillis(3);

  private com.google.android.exoplayer2.l.d_2.a_2 videoOverride;
  private com.google.android.exoplayer2.l.d_2.a_2 audioOverride;

  private al videoTracks;
  private al audioTracks;
  private String videoId;
  private String audioId;

  public AdaptiveOverrideTrackSelector(com.google.android.exoplayer2.l.d_2.b_2 factory) {
    super(factory);
  }

  @Override
  protected com.google.android.exoplayer2.l.d_2.a_2[] a(f_2.a_2 mappedTrackInfo, int[][][] rendererFormatSupports, int[] rendererMixedMimeTypeAdaptationSupport, c_3 params) throws m_2 {
    // Logging runs after the parent returns and sees whatever videoOverride and audioOverride hold
    // then. The returned definitions are never changed here.
    com.google.android.exoplayer2.l.d_2.a_2[] definitions = super.a(mappedTrackInfo, rendererFormatSupports, rendererMixedMimeTypeAdaptationSupport, params);

    logOverrides();

    return definitions;
  }

  @Override
  protected com.google.android.exoplayer2.l.d_2.a_2 a(am groups, int[][] formatSupports, int mixedMimeTypeAdaptationSupports, c_3 params, boolean enableAdaptiveTrackSelection) throws m_2 {
    // Stored as returned, null included, for logOverrides to read.
    videoOverride = super.a(groups, formatSupports, mixedMimeTypeAdaptationSupports, params, enableAdaptiveTrackSelection);
    return videoOverride;
  }

  @Override
  protected Pair<com.google.android.exoplayer2.l.d_2.a_2, a_2> b(am groups, int[][] formatSupport, int mixedMimeTypeSupport, c_3 params, boolean enableAdaptiveTrackSelection) throws m_2 {
    Pair<com.google.android.exoplayer2.l.d_2.a_2, a_2> result =
        super.b(groups, formatSupport, mixedMimeTypeSupport, params, enableAdaptiveTrackSelection);

    // A null result keeps the previous audioOverride.
    if (result != null) {
      audioOverride = result.first;
    }

    return result;
  }

  /**
   * Only recorded. Selection is not altered by it; logOverrides compares against it.
   */
  public void setVideoOverride(String videoId, al tracks) {
    this.videoTracks = tracks;
    this.videoId = videoId;

  }

  public void setAudioOverride(String audioId, al tracks) {
    this.audioTracks = tracks;
    this.audioId = audioId;
  }

  private void logOverrides() {
    // instanceof also rejects a null override. Tracks are logged only when the selected group
    // equals the one given to setVideoOverride. Each format whose field a differs from videoId is
    // logged.
    if (videoId != null && videoOverride instanceof com.google.android.exoplayer2.l.d_2.a_2 && videoTracks != null) {
      al tracks = ((com.google.android.exoplayer2.l.d_2.a_2) videoOverride).a;
      if (tracks.equals(videoTracks)) {
        for (int i = 0; i < tracks.a; i++) {
          s format = tracks.a(i);
          if (tracks.a(format) == -1) {
            Log.d("AdaptiveOverridable", "format not found in video selection?");
          } else {
            if (!videoId.equals(format.a)) {
              Log.d("AdaptiveOverridable","video: blaclisting "+tracks.a(i));
            }
          }
        }
      }
    }

    // Unlike the video branch, this logs the tracks whose id matches audioId.
    if (audioId != null && audioTracks != null && audioOverride instanceof com.google.android.exoplayer2.l.d_2.a_2) {
      al tracks = ((com.google.android.exoplayer2.l.d_2.a_2) audioOverride).a;
      if (tracks.equals(audioTracks)) {
        for (int i = 0; i < tracks.a; i++) {
          if (audioId.equals(tracks.a(i).a)) {
            Log.d("AdaptiveOverridable","audio: accepting: "+audioOverride.a.a(i));
          }
        }
      }
    }
  }
}
