/*
 * Keeps a list of remote filter items and downloads each item's file into a private directory on
 * demand. The constructor starts a background load that asks the server, falls back to a
 * Java-serialized copy of the list on disk, then registers the items, prunes stale files and
 * notifies the listener. Downloads run as tasks on NetworkExecutor. Their results are posted to
 * the UI thread, which clears the pending mark and calls the listener. The lock guards the item
 * map and the current list.
 */
package ru.ok.streamer.ui.camera;

import android.content.Context;

import com.android.grafika.filters.model.Filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ok.android.client.ApiClient;

import org.json.JSONException;

import ru.ok.android.util2.StreamUtils;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.net.error.ApiException;
import ru.ok.video.geo.collection.GeoNodeCollection;
import ru.ok.video.geo.collection.ServerFilterItem;
import ru.ok.a.p.b.maskfilter.MaskFilterParser;
import ru.ok.video.masks.GetMasksListRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.executor.NetworkExecutor;

class FilterListCache {
    /**
     * Holds both the serialized list and the downloaded item files. Each item's file is named by
     * its id, so applyList can match file names to item ids.
     */
    private final File cacheDir;
    public final FilterCacheListener listener;
    private final Object lock = new Object();
    /**
     * Ids with a download task queued or running. startDownload adds them, and the UI-thread
     * success and failure callbacks remove them.
     */
    private final Set<String> pendingDownloads = new HashSet<>();
    /**
     * Item id to CacheItem, filled by registerItem inside applyList and read under lock.
     */
    private Map<String, CacheItem> cacheItems = new HashMap<>();
    /**
     * Null until the background load applies a list, and stays null if both the server and the
     * disk copy fail.
     */
    private GeoNodeCollection filterList = null;

    FilterListCache(final Context context, FilterCacheListener listener) {
        this.cacheDir = new File(context.getFilesDir(), "remote_filter_cache");
        this.cacheDir.mkdirs();
        this.listener = listener;
        // onListReady is called from whatever thread runs loadFilterList, not posted to the UI
        // thread as the item callbacks are.
        ThreadUtil.runInBackground(() -> loadFilterList(listener));
    }

    private void loadFilterList(FilterCacheListener listener) {
        // Set when the list came from the server, so a fresh list replaces the on-disk copy; a
        // list read back from disk is not rewritten.
        boolean saveCache = false;

        GetMasksListRequest getMasksListRequest = new GetMasksListRequest();
        MaskFilterParser parser = new MaskFilterParser();
        GeoNodeCollection filterList = null;
        // Up to three attempts at the server before falling back to the local cache
        for (int i = 0; i < 3; i++) {
            try {
                // A successful call breaks out of the loop. Only ApiException and JSONException
                // lead to another attempt, so after three such failures filterList is still null.
                filterList = (GeoNodeCollection) ApiClient.getInstance().executeParsed(getMasksListRequest, parser);
                break;
            } catch (ApiException | JSONException fail) {
                fail.printStackTrace();
            }
        }

        if (filterList == null) {
            try {
                // Reads the copy written by an earlier successful load. If the file is absent or
                // unreadable, filterList stays null and the listener is never called.
                filterList = readListCache();
            } catch (IOException fail) {
                fail.printStackTrace();
                saveCache = true;
            } catch (ClassNotFoundException fail) {
                fail.printStackTrace();
                saveCache = true;
            }
        } else {
            saveCache = true;
        }
        if (filterList != null) {
            try {
                if (saveCache) {
                    writeListCache(filterList);
                }
            } catch (IOException fail) {
                fail.printStackTrace();
            }
            // A failed write does not skip applyList and onListReady, since the list was loaded.
            applyList(filterList);
            listener.onListReady();
        }
    }

    private void writeListCache(GeoNodeCollection filterList) throws IOException {
        // Uses plain Java serialization, so GeoNodeCollection and everything it holds must be
        // Serializable. The fixed file name is the one applyList keeps when pruning.
        File cacheFile = new File(cacheDir, "LIST_CACHE_FILE");
        FileOutputStream fos = new FileOutputStream(cacheFile);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(filterList);
        oos.flush();
        oos.close();
    }

    private GeoNodeCollection readListCache() throws IOException, ClassNotFoundException {
        File cacheFile = new File(cacheDir, "LIST_CACHE_FILE");
        try (FileInputStream fis = new FileInputStream(cacheFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (GeoNodeCollection) ois.readObject();
        }
    }

    private void applyList(GeoNodeCollection filterList) {
        // Items are registered and the list is published under one lock. A reader using
        // getFilterList or getCacheItem therefore never sees the new list before its items are in
        // cacheItems.
        synchronized (lock) {
            filterList.forEachNode(filterNode -> {
                registerItem(filterNode);
            });

            // Remove cached files that no longer belong to any listed item
            File[] remaining = cacheDir.listFiles();
            if (remaining != null) {
                for (File file : remaining) {
                    String name = file.getName();
                    if (!name.equals("LIST_CACHE_FILE") && !cacheItems.containsKey(name)) {
                        file.delete();
                    }
                }
            }

            this.filterList = filterList;
        }
    }

    private void registerItem(ServerFilterItem item) {
        try {
            // Zeros fill the remaining Filter arguments. The target file is cacheDir/<id>, the
            // path isDownloaded checks and applyList keeps.
            Filter data = new Filter(
                    item.getId(), 0, item.getTitle(), 0, item.getPreview(), 0, new File(cacheDir, item.getId()));
            CacheItem cacheItem = new CacheItem(data, item.getUrl());
            // Keyed by the Filter's id, so a later item with the same id replaces the earlier
            // entry.
            cacheItems.put(cacheItem.download.id, cacheItem);
        } catch (IllegalArgumentException e) {
            DebugLog.error(e);
        }
    }

    public GeoNodeCollection getFilterList() {
        synchronized (lock) {
            return filterList;
        }
    }

    /**
     * True for any registered item, whether or not its file has been downloaded; isDownloaded
     * checks the file.
     */
    public boolean isCached(String itemId) {
        synchronized (lock) {
            return getCacheItem(itemId) != null;
        }
    }

    public CacheItem getCacheItem(String itemId) {
        synchronized (lock) {
            return cacheItems.get(itemId);
        }
    }

    /**
     * Throws for an id that is not registered. A repeat call while that id's download is pending
     * adds no second task.
     */
    void startDownload(String itemId) {
        CacheItem item = getCacheItem(itemId);
        if (item == null) {
            throw new RuntimeException(itemId + " is not file");
        }
        if (pendingDownloads.contains(itemId)) {
            return;
        }
        NetworkExecutor.execute(new DownloadTask(item));
        pendingDownloads.add(itemId);
    }

    boolean isDownloaded(String itemId) {
        CacheItem item = getCacheItem(itemId);
        if (item == null) {
            throw new RuntimeException(itemId + " is not file");
        }
        // The task writes to a ".tmp" file and renames it, so a partial download never makes this
        // true.
        return item.download.file.exists();
    }

    private void postFailure(final Filter download, final Throwable e) {
        // Posted to the UI thread, so pendingDownloads is updated and the listener is called
        // there.
        ThreadUtil.runOnUiThread(() -> onDownloadFailed(download, e));
    }

    private void onDownloadFailed(Filter download, Throwable e) {
        pendingDownloads.remove(download.id);
        listener.onItemFailed(download, e);
    }

    private void postSuccess(final Filter download) {
        ThreadUtil.runOnUiThread(() -> onDownloadSuccess(download));
    }

    private void onDownloadSuccess(Filter download) {
        pendingDownloads.remove(download.id);
        listener.onItemReady(download);
    }

    boolean isDownloading(String itemId) {
        return pendingDownloads.contains(itemId);
    }

    public interface FilterCacheListener {
        void onListReady();

        void onItemReady(Filter item);

        void onItemFailed(Filter item, Throwable e);
    }

    /**
     * Pairs a Filter, whose file is the download target, with the URL the file is fetched from.
     */
    public static class CacheItem {

        public final Filter download;
        final String url;

        CacheItem(Filter download, String url) {
            this.download = download;
            this.url = url;
        }
    }

    private class DownloadTask implements Runnable {


        final CacheItem item;

        DownloadTask(CacheItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            URL url;
            try {
                // A malformed URL is reported through postFailure, as a network error is, rather
                // than thrown.
                url = new URL(item.url);
            } catch (MalformedURLException e) {
                postFailure(item.download, e);
                return;
            }

            if (item.download.file == null) {
                throw new AssertionError("item.data.file is null");
            }

            File file = item.download.file;
            // Download into a temporary file and move it into place once complete
            File tmpFile = new File(file.getAbsolutePath() + ".tmp");
            HttpURLConnection urlConnection = null;
            FileOutputStream outputStream = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();

                file.getParentFile().mkdirs();
                outputStream = new FileOutputStream(tmpFile);
                StreamUtils.copy(outputStream, inputStream);
                outputStream.close();
                tmpFile.renameTo(file);
            } catch (IOException e) {
                // On any IO failure, both the partial temporary file and any existing target file
                // are removed, so isDownloaded then returns false.
                postFailure(item.download, e);
                file.delete();
                tmpFile.delete();
                return;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Covers failure paths where the stream was opened but not yet closed.
                StreamUtils.closeQuietly(outputStream);
            }

            // Reached only when the copy finished without an IOException.
            postSuccess(item.download);
        }
    }
}
