/*
 * Keeps an insertion-ordered set of pending transaction ids for the current user and mirrors it in
 * shared preferences as a JSON array under the user id plus "_tids". getInstance keeps one
 * instance and replaces it whenever the user id differs. Construction starts a background load,
 * and each public accessor waits in awaitLoaded until loadFromPreferences has set preferences,
 * which serves as the loaded flag. addTid and removeTid change the set under tidsLock, mark it
 * dirty and schedule a background persistIfDirty that rewrites the whole list.
 */
package ok.android.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;

/**
 * Stores the transaction ids of the pending payments of the current user.
 * The ids are loaded in background; the public accessors block until loading is done.
 */
public final class PaymentStorage
{
    private static PaymentStorage instance;
    private final String storageKey;
    private final LinkedHashSet<String> tids;
    private final Object tidsLock;
    private final Object loadMonitor;
    private SharedPreferences preferences;
    private boolean dirty;

    public static PaymentStorage getInstance(Context ctx)
    {
        final String userId = AccountUtils.getUserId(ctx);
        synchronized (PaymentStorage.class)
        {
            // equals(null) is false, so a call with no user id always builds a fresh instance and
            // starts a fresh load.
            if ((instance == null) || !instance.storageKey.equals(userId))
            {
                instance = new PaymentStorage(ctx, userId);
            }
        }
        return instance;
    }

    /**
     * Starts loading the stored ids in background.
     */
    private PaymentStorage(Context ctx, String userId)
    {
        tids = new LinkedHashSet<>();
        tidsLock = new Object();
        loadMonitor = new Object();
        DebugLog.debug("Creating the payment manager storage for: " + userId);
        // A null user id becomes an empty key. Loading, adding, removing and persisting all skip
        // their work for an empty key, so such an instance stays empty but still becomes loaded.
        storageKey = userId != null ? userId : "";
        final Context app = ctx.getApplicationContext();
        ThreadUtil.runInBackground(() -> loadInBackground(app));
    }

    private void loadInBackground(Context ctx)
    {
        loadFromPreferences(ctx);
    }

    /**
     * Returns {@code true} if there are pending payments.
     */
    public boolean hasTids()
    {
        awaitLoaded();
        synchronized (tidsLock)
        {
            return !tids.isEmpty();
        }
    }

    public String[] getTids()
    {
        awaitLoaded();
        synchronized (tidsLock)
        {
            return tids.toArray(new String[tids.size()]);
        }
    }

    /**
     * Mark a payment as pending until it is confirmed.
     */
    public void addTid(String tid)
    {
        if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(storageKey))
        {
            awaitLoaded();
            synchronized (tidsLock)
            {
                // Adding a duplicate returns false and leaves dirty as it was. The scheduled
                // persist then finds nothing to write unless an earlier change is still pending.
                dirty |= tids.add(tid);
            }
            ThreadUtil.runInBackground(() -> persistIfDirty());
        }
    }

    /**
     * Mark the payment as completed.
     *
     * @param tid transaction id of a pending payment
     */
    public void removeTid(String tid)
    {
        if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(storageKey))
        {
            awaitLoaded();
            final boolean removed;
            synchronized (tidsLock)
            {
                removed = tids.remove(tid);
                dirty |= removed;
            }
            // Removing an id that is not present schedules no write.
            if (removed)
            {
                ThreadUtil.runInBackground(() -> persistIfDirty());
            }
        }
    }

    /**
     * Blocks until the stored ids are loaded.
     */
    private void awaitLoaded()
    {
        boolean interrupted = false;
        synchronized (loadMonitor)
        {
            // An interrupt does not end the wait. It is remembered and restored on the thread once
            // loading has finished, so the caller still sees the loaded set.
            while (!isLoaded())
                try
                {
                    loadMonitor.wait();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void loadFromPreferences(Context ctx)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences("PaymentManagerStorage", Context.MODE_PRIVATE);
        try
        {
            if (!TextUtils.isEmpty(storageKey))
            {
                readTids(prefs, tidsKey(storageKey), tids);
                // A LinkedHashSet iterates in insertion order, so trimming keeps the 100 most
                // recently added ids. For example, 130 stored ids lose their first 30.
                trimTo(tids, 100); // keep at most 100 entries
                onChanged();
            }
        }
        catch (Exception e)
        {
            DebugLog.error(e);
        }
        finally
        {
            // This runs even if reading threw, so waiters are released with whatever was read.
            // Setting preferences under loadMonitor before notifyAll keeps waiters from missing
            // the wake-up.
            synchronized (loadMonitor)
            {
                this.preferences = prefs;
                loadMonitor.notifyAll();
            }
        }
    }

    private boolean isLoaded()
    {
        return preferences != null;
    }

    private void persistIfDirty()
    {
        if (!TextUtils.isEmpty(storageKey))
        {
            synchronized (tidsLock)
            {
                // The dirty check and the write both happen under tidsLock, so the set cannot
                // change mid-write. A change made after the write marks dirty again and schedules
                // its own persist.
                if (dirty)
                {
                    dirty = false;
                    writeTids(preferences, tidsKey(storageKey), tids);
                    onChanged();
                }
            }
        }
    }

    private static String tidsKey(String storageKey)
    {
        return storageKey + "_tids";
    }

    private static void readTids(SharedPreferences prefs, String key, Collection<String> dst)
    {
        try
        {
            final String data = prefs.getString(key, null);
            // A missing or empty value adds nothing. Unparseable JSON is logged and leaves the set
            // as it was, and an unreadable element is logged and skipped.
            if (!TextUtils.isEmpty(data))
            {
                JSONArray items = new JSONArray(data);
                for (int i = 0, c = items.length(); i < c; i++)
                {
                    try
                    {
                        dst.add(items.getString(i));
                    }
                    catch (Exception e)
                    {
                        DebugLog.error(e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.error(e);
        }
    }

    private static void writeTids(SharedPreferences prefs, String key, Collection<?> src)
    {
        if (src.isEmpty())
        {
            // An empty set removes the key instead of storing an empty array.
            prefs.edit().remove(key).commit();
        }
        else
        {
            try
            {
                JSONArray items = new JSONArray();
                for (Object tid : src)
                {
                    items.put(tid);
                }
                prefs.edit().putString(key, items.toString()).commit();
            }
            catch (Exception e)
            {
                DebugLog.error(e);
            }
        }
    }

    private static void trimTo(LinkedHashSet<?> set, int maxSize)
    {
        if (maxSize < 0)
        {
            throw new IllegalArgumentException();
        }
        else if (maxSize == 0)
        {
            set.clear();
        }
        else
        {
            // drops the oldest entries first
            Iterator<?> it = set.iterator();
            // Iterator removal drops entries from the front until the size reaches maxSize.
            while (maxSize < set.size())
            {
                it.next();
                it.remove();
            }
        }
    }

    private void onChanged()
    {
        // do nothing
    }
}
