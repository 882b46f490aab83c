/*
 * Keeps an in-memory map of downloads keyed by request id, mirrors a DownloadManager into it, and
 * tells registered listeners when it changes. The constructor fills the map from the manager's
 * download index. After that, manager callbacks replace or remove single entries. While the
 * manager reports current downloads, the inner Refresher polls them once per second on the main
 * thread and notifies listeners only when the summed downloaded bytes change. Listeners receive
 * the live map itself, not a snapshot.
 */
package app.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.MediaItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadTracker {

  /** Listens for changes in the tracked downloads. */
  public interface Listener {

    /** Called when the tracked downloads changed. */
    void onDownloadsChanged(Map<String, TrackedDownload> downloads);
  }

  private final Context appContext;
  private final DataSource.Factory dataSourceFactory;
  /**
   * A copy-on-write set, so notifyListeners can iterate while a listener is being added or
   * removed.
   */
  private final CopyOnWriteArraySet<Listener> listeners;
  /**
   * Keyed by download.request.id; getDownload looks entries up by the same key.
   */
  private final HashMap<String, TrackedDownload> downloads;
  private final DownloadIndex downloadIndex;
  private final Refresher refresher;

  /**
   * Used by Refresher to skip rebuilding entries when no one would be told about them.
   */
  private boolean hasListeners() {
    return listeners.size() > 0;
  }

  private void notifyListeners() {
    for (Listener listener : listeners) {
      listener.onDownloadsChanged(downloads);
    }
  }

  public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
    appContext = context.getApplicationContext();
    this.dataSourceFactory = dataSourceFactory;
    listeners = new CopyOnWriteArraySet<>();
    downloads = new HashMap<>();
    downloadIndex = downloadManager.getDownloadIndex();
    // Polls every 1000 ms, but only toggleRefresher starts it, so nothing polls until the manager
    // reports a change.
    refresher = new Refresher(downloadManager, 1000);
    downloadManager.addListener(new DownloadManager.Listener() {

      @Override
      public void onDownloadChanged(DownloadManager manager, Download download, Exception e) {
        // Each change rebuilds the entry from the latest Download, replacing any entry with the
        // same id.
        TrackedDownload trackedDownload = new TrackedDownload(download);
        downloads.put(download.request.id, trackedDownload);
        notifyListeners();
        toggleRefresher();
      }

      @Override
      public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.id);
        notifyListeners();
        toggleRefresher();
      }

      // Keeps polling only while the manager still has current downloads.
      private void toggleRefresher() {
        // Polling runs while downloadManager.getCurrentDownloads() is non-empty and stops once it is empty.
        if (downloadManager.getCurrentDownloads().size() > 0) {
          refresher.start();
        } else {
          refresher.stop();
        }
      }
    });
    // Runs after the manager listener is registered, so later callbacks can overwrite entries
    // loaded here.
    loadDownloads();
  }

  public MediaItem getDownload(String url) {
    TrackedDownload trackedDownload = downloads.get(url);
    // Returns null when no download has this id.
    return trackedDownload != null ? trackedDownload.getMediaItem() : null;
  }

  private void loadDownloads() {
    try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
      while (loadedDownloads.moveToNext()) {
        Download download = loadedDownloads.getDownload();
        downloads.put(download.request.id, new TrackedDownload(download));
      }
    } catch (IOException e) {
      // On failure the map keeps the entries read before the error, and callbacks still keep it
      // updated.
      Log.w("DownloadTracker", "Failed to query downloads", e);
    }
  }

  private final class Refresher {

    private final DownloadManager downloadManager;
    private final long updateIntervalMs;
    private final Handler handler;

    private long lastDownloadedBytes = 0;

    public Refresher(DownloadManager downloadManager, long updateIntervalMs) {
      this.downloadManager = downloadManager;
      this.updateIntervalMs = updateIntervalMs;
      // Uses a main-looper handler, so every poll, and any listener call it triggers, runs on the
      // main thread.
      handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
      // Polls at once and schedules the next poll; repeated starts from toggleRefresher don't
      // stack, because updateDownloads clears pending posts first.
      updateDownloads();
    }

    public void stop() {
      // Dropping the one pending poll ends the cycle until start is called again.
      handler.removeCallbacksAndMessages(null);
    }

    private void updateDownloads() {
      if (hasListeners()) {
        long downloadedBytes = 0;
        for (Download download : downloadManager.getCurrentDownloads()) {
          TrackedDownload trackedDownload = new TrackedDownload(download);
          downloads.put(download.request.id, trackedDownload);
          downloadedBytes += download.getBytesDownloaded();
        }
        // Example: current downloads at 300 and 500 bytes sum to 800; if the previous poll also
        // summed 800, listeners are not told, even though the entries were rebuilt.
        if (lastDownloadedBytes != downloadedBytes) {
          lastDownloadedBytes = downloadedBytes;
          notifyListeners();
        }
      }
      // Clearing first keeps at most one poll queued, whether the call came from start or from the
      // previous poll.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(this::updateDownloads, updateIntervalMs);
    }
  }
}
