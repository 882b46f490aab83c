/*
 * Lazily builds one shared set of offline-download objects per process: a database provider, a
 * disk cache, a DownloadManager and the DownloadTracker that mirrors it. Each accessor is static
 * synchronized and creates its object on first use, so later calls return the same instance
 * whatever arguments they pass. getDownloadTracker is the entry point for downloads. It creates
 * the download index on the shared database, removes legacy action files, and builds a manager
 * whose downloaders write into the same cache that getCacheDataSourceFactory reads during
 * playback.
 */
package app.offline;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

import ru.ok.android.player.util.PlayerUtils;

public final class OfflineHelper {

  /**
   * Filled by getCache with the app files directory plus "downloads" the first time the cache is
   * built.
   */
  private static String cacheDirectory = null;

  private static com.google.android.exoplayer2.database.DatabaseProvider databaseProvider;
  private static com.google.android.exoplayer2.upstream.cache.Cache cache;
  private static CacheKeyFactory cacheKeyFactory;
  private static DownloadTracker downloadTracker;
  private static DataSource.Factory cacheDataSourceFactory;
  private static DataSource.Factory upstreamDataSourceFactory;
  /**
   * Also serves as the guard in initDownloadManager: once it is set, neither the manager nor the
   * tracker is rebuilt.
   */
  private static DownloadManager downloadManager;

  public static synchronized DownloadTracker getDownloadTracker(Context context) {
    initDownloadManager(context);
    return downloadTracker;
  }

  public static synchronized DataSource.Factory getCacheDataSourceFactory(Context context,
      DataSource.Factory upstreamFactory) {
    // Only the first caller's upstreamFactory is used; the built factory is kept, so arguments
    // passed on later calls are ignored.
    if (cacheDataSourceFactory == null) {
      cacheDataSourceFactory = buildCacheDataSourceFactory(upstreamFactory,
          getCache(context.getApplicationContext()));
    }
    return cacheDataSourceFactory;
  }

  private static synchronized DataSource.Factory getUpstreamDataSourceFactory(
      Context context) {
    if (upstreamDataSourceFactory == null) {
      upstreamDataSourceFactory = PlayerUtils.createCachingDataSourceFactory(context, null);
    }
    return upstreamDataSourceFactory;
  }

  private static synchronized com.google.android.exoplayer2.upstream.cache.Cache getCache(Context context) {
    if (cache == null) {
      if (OfflineHelper.cacheDirectory == null) {
        OfflineHelper.cacheDirectory =
            new File(context.getFilesDir(), "downloads").getAbsolutePath();
      }
      File cacheDirectory = new File(OfflineHelper.cacheDirectory);
      // NoOpCacheEvictor never removes content by itself, so downloaded media stays until it is
      // deleted explicitly.
      cache =
          new SimpleCache(cacheDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
    }
    return cache;
  }

  private static synchronized CacheKeyFactory getCacheKeyFactory() {
    if (cacheKeyFactory == null) {
      // DEFAULT uses the DataSpec's custom cache key if one is set, otherwise its URI; downloads
      // and playback share this instance, so their keys match.
      cacheKeyFactory = CacheKeyFactory.DEFAULT;
    }
    return cacheKeyFactory;
  }

  private static synchronized void initDownloadManager(Context context) {
    if (downloadManager == null) {
      com.google.android.exoplayer2.offline.DefaultDownloadIndex downloadIndex =
          new com.google.android.exoplayer2.offline.DefaultDownloadIndex(getDatabaseProvider(context));
      // Runs before the DownloadManager is built on this index.
      upgradeActionFile("actions", downloadIndex, /* addNewDownloadsAsCompleted= */ false);
      upgradeActionFile("tracked_actions", downloadIndex, /* addNewDownloadsAsCompleted= */ true);
      // Downloaders read through a CacheDataSource over the shared cache and fetch from the
      // upstream factory; up to four download tasks run at once on the fixed pool.
      downloadManager =
          new DownloadManager(
              context,
              downloadIndex,
              new com.google.android.exoplayer2.offline.DefaultDownloaderFactory(
                  new com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory()
                      .setCacheKeyFactory(getCacheKeyFactory())
                      .setCache(getCache(context))
                      .setUpstreamDataSourceFactory(getUpstreamDataSourceFactory(context)),
                  Executors.newFixedThreadPool(4)));
      // The tracker gets the upstream factory, not the caching one, and is built here so it
      // registers with the manager at creation.
      downloadTracker = new DownloadTracker(context, getUpstreamDataSourceFactory(context),
          downloadManager);
    }
  }

  private static synchronized void upgradeActionFile(
      String fileName,
      com.google.android.exoplayer2.offline.DefaultDownloadIndex downloadIndex,
      boolean addNewDownloadsAsCompleted) {
    // ExoPlayer 2.19 no longer reads the legacy action files (its ActionFileUpgradeUtil is gone),
    // so a leftover file is dropped; downloads already in the index stay.
    File actionFile = new File(cacheDirectory, fileName);
    // A failed delete is only logged, and initialization continues.
    if (actionFile.exists() && !actionFile.delete()) {
      Log.e("OfflineHelper", "Failed to delete legacy action file: " + fileName);
    }
  }

  private static synchronized com.google.android.exoplayer2.database.DatabaseProvider getDatabaseProvider(Context context) {
    if (databaseProvider == null) {
      // One provider serves both the cache and the download index.
      databaseProvider = new com.google.android.exoplayer2.database.ExoDatabaseProvider(context);
    }
    return databaseProvider;
  }

  private static com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory buildCacheDataSourceFactory(DataSource.Factory upstreamFactory, com.google.android.exoplayer2.upstream.cache.Cache cache) {
    // A null write sink makes the cache read-only for playback, so only downloads add content;
    // FLAG_IGNORE_CACHE_ON_ERROR switches a read to upstream once the cache fails.
    return new com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory()
        .setCache(cache)
        .setCacheKeyFactory(getCacheKeyFactory())
        .setUpstreamDataSourceFactory(upstreamFactory)
        .setCacheWriteDataSinkFactory(null)
        .setFlags(com.google.android.exoplayer2.upstream.cache.CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
  }
}
