/*
 * Comparator for DefaultDashChunkSource.RepresentationHolder values that orders them by format
 * bitrate, highest first; any other element type fails the cast.
 */
package com.google.android.exoplayer2.source.dash;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders representation holders by descending bitrate. */
public final class BandwidthComparator<T> implements Comparator<T> {
  @Override
  public final int compare(T t, T t1) {
    // t1 is compared before t, so a 5000 bitrate sorts ahead of 3000.
    return ComparisonsKt.compareValues((Comparable)Integer.valueOf(((DefaultDashChunkSource.RepresentationHolder)t1).representation.format.bitrate), (Comparable)Integer.valueOf(((DefaultDashChunkSource.RepresentationHolder)t).representation.format.bitrate));
  }
}
