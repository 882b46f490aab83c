/*
 * Adds paging state to BaseLoader: cacheKey holds the next-page anchor, and hasMore says whether
 * more exists. Both must be set for isCacheValid to be true.
 */
package ok.android.api.loader;

import android.content.Context;
import android.text.TextUtils;

public abstract class CachedLoader<D> extends BaseLoader<D> {
    private String cacheKey = null;
    private boolean hasMore = false;

    protected CachedLoader(Context context) {
        super(context);
    }

    public boolean isCacheValid() {
        return hasMore && !TextUtils.isEmpty(cacheKey);
    }

    protected final String getCacheKey() {
        return cacheKey;
    }

    protected void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    protected void setCacheKey(String newCacheKey) {
        cacheKey = newCacheKey;
    }

    @Override
    public D loadInBackground() {
        // Loads only while another page exists or nothing is cached. Otherwise getData serves the
        // cache without a request.
        if (isCacheValid() || data == null) {
            return load();
        }
        return getData();
    }

    protected abstract D load();

    /** The result held from the last load, or null. */
    protected D getCached() {
        return data;
    }
}
