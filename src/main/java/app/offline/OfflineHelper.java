package app.offline;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.i.i_2;
import com.google.android.exoplayer2.m.a.g_2;
import com.google.android.exoplayer2.m.a.o;
import com.google.android.exoplayer2.m.a.p;
import com.google.android.exoplayer2.m.j_2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

import ru.ok.android.player.util.PlayerUtils;

/**
 * Lazily created process-wide singletons; all getters synchronize on the class, so each is built
 * at most once.
 */
public final class OfflineHelper {

  private static String cacheDirectory = null;

  private static com.google.android.exoplayer2.c.b_2 databaseProvider;
  private static com.google.android.exoplayer2.m.a.a_2 cache;
  private static g_2 cacheKeyFactory;
  private static DownloadTracker downloadTracker;
  private static j_2.a_2 cacheDataSourceFactory;
  private static j_2.a_2 upstreamDataSourceFactory;
  private static i_2 downloadManager;

  public static synchronized DownloadTracker getDownloadTracker(Context context) {
    initDownloadManager(context);
    return downloadTracker;
  }

  public static synchronized j_2.a_2 getCacheDataSourceFactory(Context context,
      j_2.a_2 upstreamFactory) {
    // The factory from the first call is kept; later upstreamFactory arguments are ignored.
    if (cacheDataSourceFactory == null) {
      cacheDataSourceFactory = buildCacheDataSourceFactory(upstreamFactory,
          getCache(context.getApplicationContext()));
    }
    return cacheDataSourceFactory;
  }

  private static synchronized j_2.a_2 getUpstreamDataSourceFactory(
      Context context) {
    if (upstreamDataSourceFactory == null) {
      upstreamDataSourceFactory = PlayerUtils.createCachingDataSourceFactory(context, null);
    }
    return upstreamDataSourceFactory;
  }

  private static synchronized com.google.android.exoplayer2.m.a.a_2 getCache(Context context) {
    if (cache == null) {
      File cacheDirectory = new File(OfflineHelper.cacheDirectory);
      cache =
          new p(cacheDirectory, new o(), getDatabaseProvider(context));
    }
    return cache;
  }

  private static synchronized g_2 getCacheKeyFactory() {
    if (cacheKeyFactory == null) {
      cacheKeyFactory = new DefaultCacheKeyFactory();
    }
    return cacheKeyFactory;
  }

  private static synchronized void initDownloadManager(Context context) {
    // Both action files are migrated into the index before the manager is built around it. Only
    // the flag differs between the two calls.
    if (downloadManager == null) {
      com.google.android.exoplayer2.i.c_2 downloadIndex =
          new com.google.android.exoplayer2.i.c_2(getDatabaseProvider(context));
      upgradeActionFile("actions", downloadIndex, /* addNewDownloadsAsCompleted= */ false);
      upgradeActionFile("tracked_actions", downloadIndex, /* addNewDownloadsAsCompleted= */ true);
      downloadManager =
          new i_2(
              context,
              downloadIndex,
              new com.google.android.exoplayer2.i.d_2(
                  new com.google.android.exoplayer2.m.a.c_2.b_2()
                      .a(getCacheKeyFactory())
                      .a(getCache(context))
                      .a(getUpstreamDataSourceFactory(context)),
                  Executors.newFixedThreadPool(4)));
      // The tracker gets the upstream factory, not the cache-backed one.
      downloadTracker = new DownloadTracker(context, getUpstreamDataSourceFactory(context),
          downloadManager);
    }
  }

  private static synchronized void upgradeActionFile(
      String fileName,
      com.google.android.exoplayer2.i.c_2 downloadIndex,
      boolean addNewDownloadsAsCompleted) {
    // A failed upgrade is only logged, so the other file and manager setup still proceed.
    try {
      com.google.android.exoplayer2.i.b_2.a(
          new File(cacheDirectory, fileName),
          null,
          downloadIndex,
          true,
          addNewDownloadsAsCompleted);
    } catch (IOException e) {
      Log.e("OfflineHelper", "Failed to upgrade action file: " + fileName, e);
    }
  }

  private static synchronized com.google.android.exoplayer2.c.b_2 getDatabaseProvider(Context context) {
    if (databaseProvider == null) {
      databaseProvider = new com.google.android.exoplayer2.c.c_2(context);
    }
    return databaseProvider;
  }

  /**
   * Not synchronized itself; its only caller is the synchronized getCacheDataSourceFactory.
   */
  private static com.google.android.exoplayer2.m.a.c_2.b_2 buildCacheDataSourceFactory(j_2.a_2 upstreamFactory, com.google.android.exoplayer2.m.a.a_2 cache) {
    return new com.google.android.exoplayer2.m.a.c_2.b_2()
        .a(cache)
        .a(getCacheKeyFactory())
        .a(upstreamFactory)
        .a((com.google.android.exoplayer2.m.i_2.a_2) null)
        .a(2);
  }
}
