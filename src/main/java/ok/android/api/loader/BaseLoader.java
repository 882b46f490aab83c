/*
 * Keeps each delivered result in data and hands it back at once when loading starts. It starts a
 * background load only when nothing is held or the content has changed.
 */
package ok.android.api.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {
    protected D data;

    protected BaseLoader(Context context) {
        super(context);
    }

    protected D getData() {
        return data;
    }

    private void setData(D data) {
        this.data = data;
    }

    @Override
    public void deliverResult(D data) {
        // The result is stored even while stopped, so the next start redelivers it.
        setData(data);
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        // Release the cached result.
        if (data != null) {
            // Paging state kept by subclasses, such as CachedLoader's cache key, is not cleared
            // here.
            data = null;
        }
    }
}
