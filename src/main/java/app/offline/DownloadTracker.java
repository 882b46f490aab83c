package app.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.i.e_2;
import com.google.android.exoplayer2.i.f_2;
import com.google.android.exoplayer2.i.h_2;
import com.google.android.exoplayer2.i.i_2;
import com.google.android.exoplayer2.m.j_2;
import com.google.android.exoplayer2.n.r;
import com.google.android.exoplayer2.y;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Mirrors the download index in a map, kept current by manager callbacks and, while downloads
 * remain, by polling every 1000 ms.
 */
public class DownloadTracker {

  /** Listens for changes in the tracked downloads. */
  public interface Listener {

    /** Called when the tracked downloads changed. */
    void onDownloadsChanged(Map<String, TrackedDownload> downloads);
  }

  private final Context appContext;
  private final j_2.a_2 dataSourceFactory;
  /**
   * Copy-on-write lets notifyListeners iterate while listeners are added or removed; adding one
   * listener twice keeps one entry.
   */
  private final CopyOnWriteArraySet<Listener> listeners;
  private final HashMap<String, TrackedDownload> downloads;
  private final h_2 downloadIndex;
  private final Refresher refresher;

  private boolean hasListeners() {
    return listeners.size() > 0;
  }

  private void notifyListeners() {
    for (Listener listener : listeners) {
      // Listeners receive the tracker's own map, not a copy, so later updates show through it.
      listener.onDownloadsChanged(downloads);
    }
  }

  public DownloadTracker(Context context, j_2.a_2 dataSourceFactory, i_2 downloadManager) {
    appContext = context.getApplicationContext();
    this.dataSourceFactory = dataSourceFactory;
    listeners = new CopyOnWriteArraySet<>();
    downloads = new HashMap<>();
    downloadIndex = downloadManager.b();
    refresher = new Refresher(downloadManager, 1000);
    downloadManager.a(new i_2.c_2() {

      @Override
      public void a(i_2 manager, e_2 download, Exception e) {
        TrackedDownload trackedDownload = new TrackedDownload(download);
        downloads.put(download.a.a, trackedDownload);
        notifyListeners();
        toggleRefresher();
      }

      @Override
      public void a(i_2 manager, e_2 download) {
        downloads.remove(download.a.a);
        notifyListeners();
        toggleRefresher();
      }

      // Keeps polling only while the manager still has current downloads.
      private void toggleRefresher() {
        // Polling runs while downloadManager.c() is non-empty and stops once it is empty.
        if (downloadManager.c().size() > 0) {
          refresher.start();
        } else {
          refresher.stop();
        }
      }
    });
    loadDownloads();
  }

  public y getDownload(String url) {
    TrackedDownload trackedDownload = downloads.get(url);
    return trackedDownload != null ? trackedDownload.getMediaItem() : null;
  }

  private void loadDownloads() {
    // Closed by try-with-resources even on failure; entries read before an IOException stay in the
    // map, and the error is only logged.
    try (f_2 loadedDownloads = downloadIndex.a()) {
      while (loadedDownloads.c()) {
        e_2 download = loadedDownloads.a();
        downloads.put(download.a.a, new TrackedDownload(download));
      }
    } catch (IOException e) {
      r.b("DownloadTracker", "Failed to query downloads", e);
    }
  }

  private final class Refresher {

    private final i_2 downloadManager;
    private final long updateIntervalMs;
    private final Handler handler;

    private long lastDownloadedBytes = 0;

    public Refresher(i_2 downloadManager, long updateIntervalMs) {
      this.downloadManager = downloadManager;
      this.updateIntervalMs = updateIntervalMs;
      handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
      updateDownloads();
    }

    public void stop() {
      // Drops every pending callback on this handler, including the self-rescheduled update.
      handler.removeCallbacksAndMessages(null);
    }

    private void updateDownloads() {
      // With no listeners the tick does no work but still reschedules, so polling only ends
      // through stop().
      if (hasListeners()) {
        long downloadedBytes = 0;
        for (e_2 download : downloadManager.c()) {
          TrackedDownload trackedDownload = new TrackedDownload(download);
          downloads.put(download.a.a, trackedDownload);
          downloadedBytes += download.b();
        }
        // Notifies only when the summed byte count moves, e.g. 5000 then 5000 sends nothing.
        // Entries are replaced either way.
        if (lastDownloadedBytes != downloadedBytes) {
          lastDownloadedBytes = downloadedBytes;
          notifyListeners();
        }
      }
      // Clearing first keeps at most one pending update, so repeated start() calls never stack
      // polling loops.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(this::updateDownloads, updateIntervalMs);
    }
  }
}
