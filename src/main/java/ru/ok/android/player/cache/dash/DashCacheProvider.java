package ru.ok.android.player.cache.dash;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;

import ru.ok.android.player.cache.CacheProvider;
import ru.ok.android.player.cache.MediaCache;

public class DashCacheProvider implements CacheProvider {

  private volatile MappingTrackSelector.MappedTrackInfo mappedTrackInfo;

  private Uri uri;

  private MediaCache videoCache;
  private MediaCache audioCache;
  private volatile Format videoFormat;
  private volatile Format audioFormat;

  @Override
  public boolean canHandle(DataSpec spec) {
    // Both caches must be set, since each is dereferenced without a null check.
    return videoCache.canServe(spec) || audioCache.canServe(spec);
  }

  @Override
  public Reader openReader(DataSpec spec) {
    // canServe already requires spec.absoluteStreamPosition below an int length, so the clamp only guards the cast.
    int position = spec.absoluteStreamPosition < Integer.MAX_VALUE ? (int) spec.absoluteStreamPosition : Integer.MAX_VALUE;

    // Video is tried first, so a spec both caches can serve goes to video.
    if (videoCache.canServe(spec)) {
      return videoCache.openReader(position);
    } else if (audioCache.canServe(spec)) {
      return audioCache.openReader(position);
    } else {
      return null;
    }
  }

  @Override
  public void applyOverrides(AdaptiveOverrideTrackSelector trackSelector) {
    Log.d("DashPack", "FOR MANIF: " + uri);
    Log.d("DashPack", "OVERRIDING!");

    if (mappedTrackInfo != null) {
      // Group 0 feeds the video override and group 1 the audio one. Each is set only when length is
      // non-zero, get(0) is non-null, the cached format id is known and that cache holds data.
      TrackGroupArray videoGroup = mappedTrackInfo.getTrackGroups(0);
      String videoId = videoFormat == null ? null : videoFormat.id;
      if (videoGroup.length != 0 &&
          videoGroup.get(0) != null &&
          videoId != null &&
          videoCache.getLength() > 0) {
        trackSelector.setVideoOverride(videoId, videoGroup.get(0));

      }
      TrackGroupArray audioGroup = mappedTrackInfo.getTrackGroups(1);
      String audioId = audioFormat == null ? null : audioFormat.id;
      if (audioGroup.length != 0 &&
          audioGroup.get(0) != null &&
          audioId != null &&
          audioCache.getLength() > 0) {
        trackSelector.setAudioOverride(audioId, audioGroup.get(0));
      }
    }
  }

}
