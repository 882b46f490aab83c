package ru.ok.android.player.bandwidth;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.m.ag;
import com.google.android.exoplayer2.m.d_2;
import com.google.android.exoplayer2.m.j_2;
import com.google.android.exoplayer2.m.m;
import com.google.android.exoplayer2.m.o;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Each call goes to the delegate first, then transfer callbacks are replayed to every entry of
 * listeners in list order.
 */
public final class ListeningBandwidthMeter implements ag, d_2 {

    private final o delegate;
    /**
     * Keys are held weakly. A WeakListener must never hold its listener strongly, or the entry
     * could never be cleared.
     */
    private final Map<d_2.a_2, WeakListener> listenerMap = new WeakHashMap<>();
    private final ArrayList<ag> listeners = new ArrayList<>();

    public ListeningBandwidthMeter(final Context context, final long initialBitrateEstimate) {
        o.a_2 builder = new o.a_2(context);
        // A negative estimate, such as the -1 from the one-argument constructor, leaves the
        // builder untouched.
        if (initialBitrateEstimate >= 0) {
            builder.a(initialBitrateEstimate);
        }
        this.delegate = builder.a();
    }

    public ListeningBandwidthMeter(final Context context) {
        this(context, -1);
    }

    private o getDelegate() {
        return delegate;
    }

    @Override
    public long a() {
        return getDelegate().a();
    }

    @Override
    public ag c() {
        return getDelegate().c();
    }

    @Override
    public void a(final Handler eventHandler, final d_2.a_2 listener) {
        // The delegate only ever sees the wrapper. Registering the same listener twice replaces
        // its map entry, so only the newest wrapper can be removed later.
        final WeakListener weakListener = new WeakListener(listener);
        listenerMap.put(listener, weakListener);
        getDelegate().a(eventHandler, weakListener);
    }

    @Override
    public void a(final d_2.a_2 listener) {
        // A listener that was never registered, or was already collected, gives null here and is
        // skipped.
        final WeakListener weakListener = listenerMap.get(listener);
        if (null != weakListener) {
            getDelegate().a(weakListener);
        }
        listenerMap.remove(listener);
    }

    @Override
    public void a(final j_2 source, final m dataSpec, final boolean isNetwork) {
        getDelegate().a(source, dataSpec, isNetwork);
        for (ag listener : listeners) {
            listener.a(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void b(final j_2 source, final m dataSpec, final boolean isNetwork) {
        getDelegate().b(source, dataSpec, isNetwork);
        for (ag listener : listeners) {
            listener.b(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void a(final j_2 source, final m dataSpec, final boolean isNetwork, final int bytesTransferred) {
        getDelegate().a(source, dataSpec, isNetwork, bytesTransferred);
        for (ag listener : listeners) {
            listener.a(source, dataSpec, isNetwork, bytesTransferred);
        }
    }

    @Override
    public void c(final j_2 source, final m dataSpec, final boolean isNetwork) {
        getDelegate().c(source, dataSpec, isNetwork);
        for (ag listener : listeners) {
            listener.c(source, dataSpec, isNetwork);
        }
    }

    private static final class WeakListener implements d_2.a_2 {

        private WeakReference<d_2.a_2> listenerRef;

        WeakListener(final d_2.a_2 listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void b(final int elapsedMs, final long bytes, final long bitrate) {
            // The listener may already be collected; its callback is then dropped.
            final d_2.a_2 listener = this.listenerRef.get();
            if (null != listener) {
                listener.b(elapsedMs, bytes, bitrate);
            }
        }


    }


}
