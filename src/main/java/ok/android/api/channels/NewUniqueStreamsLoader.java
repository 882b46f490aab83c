/*
 * Loads the new unique streams catalog by reusing TopStreamsLoader with this catalog type, a fixed
 * chunk of 20 and no cache key.
 */
package ok.android.api.channels;

import android.content.Context;

import ru.ok.a.p.c.catalog.CatalogRequest;

public final class NewUniqueStreamsLoader extends TopStreamsLoader {

    public NewUniqueStreamsLoader(Context context) {
        super(context);
    }

    @Override
    protected CatalogRequest.CatalogType getSourceType() {
        return CatalogRequest.CatalogType.NEW_UNIQUE_STREAMS;
    }

    @Override
    protected void setCacheKey(String cacheKey) {
        // Whatever key is passed, null is stored, and isCacheValid below always reports the cache
        // as valid.
        super.setCacheKey(null);
    }

    @Override
    public boolean isCacheValid() {
        return true;
    }

    @Override
    protected int getLimit() {
        return 20;
    }
}
