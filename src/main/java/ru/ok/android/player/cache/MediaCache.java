/*
 * Holds media bytes in fixed-size allocation spans and hands out readers that copy from them under
 * a shared read lock. The flags are volatile so released or cancelled caches are rejected before
 * the lock is taken, and each check is repeated once it is held. A reader's position maps to span
 * position / blockSize at offset position % blockSize.
 */
package ru.ok.android.player.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.concurrent.locks.ReadWriteLock;

public class MediaCache {

  private ReadWriteLock lock;
  private int blockSize;
  private volatile int length;
  private volatile int spanCount;
  private volatile boolean complete;
  private volatile boolean eof;

  private volatile boolean cancelled;
  private volatile boolean released;
  /**
   * Span i covers the bytes from i * blockSize up to the next multiple; readers only take entries
   * below spanCount.
   */
  private com.google.android.exoplayer2.upstream.Allocation[] spans;
  private volatile Uri uri;

  /**
   * Needs the same registry key as this cache's uri and a cached length beyond spec.absoluteStreamPosition.
   */
  public boolean canServe(DataSpec spec) {
    return !cancelled && !released && uri != null &&
        CacheRegistry.keyFor(uri).equals(CacheRegistry.keyFor(spec.uri)) &&
        getLength() > spec.absoluteStreamPosition;
  }

  /**
   * Returns null when the cache is released, cancelled or holds no byte at position.
   */
  public CacheReader openReader(int position) {
    if (released || cancelled) {
      return null;
    }

    if (position >= length) {
      return null;
    }

    lock.readLock().lock();
    try {
      if (released || cancelled) {
        return null;
      }

      return new CacheReader(position);
    } finally {
      lock.readLock().unlock();
    }
  }

  public int getLength() {
    return length;
  }

  public class CacheReader implements CacheProvider.Reader {

    private int position;
    private int spanIndex;
    private com.google.android.exoplayer2.upstream.Allocation currentSpan;

    private CacheReader(int position) {
      this.position = position;
      this.spanIndex = position / blockSize;
    }

    @Override
    public int read(byte[] data, int offset, int size) {
      if (released || cancelled) {
        return -1;
      }

      lock.readLock().lock();
      try {
        if (released || cancelled) {
          return -1;
        }

        // At the cached end of an incomplete cache the read yields -1 rather than 0.
        if (position == length && !complete) {
          return -1;
        }

        if (currentSpan == null) {
          if (spanIndex > spanCount) {
            return -1;
          }

          if (spanIndex == spanCount) {
            return complete ? 0 : -1;
          }

          currentSpan = spans[spanIndex];
        }

        // With blockSize 4096, length 10000 and position 5000, the offset is 904 and can is
        // min(3192, 5000) = 3192.
        int spanOffset = position % blockSize;
        int can = Math.min(blockSize - spanOffset, length - position);
        int read = Math.min(size, can);
        System.arraycopy(currentSpan.data, currentSpan.offset + spanOffset, data, offset, read);

        position += read;

        // Crossing a block boundary moves to the next span; a zero-byte read never advances.
        if (position % blockSize == 0 && read != 0) {
          spanIndex ++;
          currentSpan = null;
        }

        return read;
      } finally {
        lock.readLock().unlock();
      }
    }

    @Override
    public boolean isEndOfStream() {
      return position == length && eof;
    }
  }

}
