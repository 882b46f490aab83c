/*
 * Wraps a DefaultBandwidthMeter, which supplies the bitrate estimate and the transfer listener.
 * Every transfer callback goes to that delegate first and then to each entry of the listeners
 * list. Event listeners are not handed to the delegate directly. Each is wrapped in a WeakListener
 * that holds it through a WeakReference. The WeakHashMap maps each caller's listener to its
 * wrapper, so removeEventListener can find the object actually registered with the delegate.
 */
package ru.ok.android.player.bandwidth;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public final class ListeningBandwidthMeter implements TransferListener, BandwidthMeter {

    private final DefaultBandwidthMeter delegate;
    /**
     * Keys are weak, and each value reaches its key only through a WeakReference, so an entry does
     * not keep the caller's listener alive.
     */
    private final Map<BandwidthMeter.EventListener, WeakListener> listenerMap = new WeakHashMap<>();
    private final ArrayList<TransferListener> listeners = new ArrayList<>();

    public ListeningBandwidthMeter(final Context context, final long initialBitrateEstimate) {
        DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(context);
        // A negative value, such as the -1 from the one-argument constructor, keeps the builder's
        // default initial estimate.
        if (initialBitrateEstimate >= 0) {
            builder.setInitialBitrateEstimate(initialBitrateEstimate);
        }
        this.delegate = builder.build();
    }

    public ListeningBandwidthMeter(final Context context) {
        this(context, -1);
    }

    private DefaultBandwidthMeter getDelegate() {
        return delegate;
    }

    @Override
    public long getBitrateEstimate() {
        return getDelegate().getBitrateEstimate();
    }

    @Override
    public TransferListener getTransferListener() {
        // Hands out the delegate's transfer listener rather than this wrapper, so transfers
        // reported through it update the estimate but do not reach the entries of listeners.
        return getDelegate().getTransferListener();
    }

    @Override
    public void addEventListener(final Handler eventHandler, final BandwidthMeter.EventListener listener) {
        final WeakListener weakListener = new WeakListener(listener);
        // Adding the same listener twice replaces its map entry, so a later removeEventListener
        // unregisters only the latest wrapper from the delegate.
        listenerMap.put(listener, weakListener);
        getDelegate().addEventListener(eventHandler, weakListener);
    }

    @Override
    public void removeEventListener(final BandwidthMeter.EventListener listener) {
        final WeakListener weakListener = listenerMap.get(listener);
        if (null != weakListener) {
            getDelegate().removeEventListener(weakListener);
        }
        // Removing a listener that was never added, or was already collected, finds no wrapper and
        // changes nothing in the delegate.
        listenerMap.remove(listener);
    }

    @Override
    public void onTransferInitializing(final DataSource source, final DataSpec dataSpec, final boolean isNetwork) {
        // The delegate sees each event before the extra listeners, so its state is already updated
        // when they run; the same order holds in the three callbacks below.
        getDelegate().onTransferInitializing(source, dataSpec, isNetwork);
        for (TransferListener listener : listeners) {
            listener.onTransferInitializing(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onTransferStart(final DataSource source, final DataSpec dataSpec, final boolean isNetwork) {
        getDelegate().onTransferStart(source, dataSpec, isNetwork);
        for (TransferListener listener : listeners) {
            listener.onTransferStart(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onBytesTransferred(final DataSource source, final DataSpec dataSpec, final boolean isNetwork, final int bytesTransferred) {
        getDelegate().onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        }
    }

    @Override
    public void onTransferEnd(final DataSource source, final DataSpec dataSpec, final boolean isNetwork) {
        getDelegate().onTransferEnd(source, dataSpec, isNetwork);
        for (TransferListener listener : listeners) {
            listener.onTransferEnd(source, dataSpec, isNetwork);
        }
    }

    private static final class WeakListener implements BandwidthMeter.EventListener {

        /**
         * Holds the caller's listener weakly, so registration with the delegate does not prevent
         * it from being garbage collected.
         */
        private WeakReference<BandwidthMeter.EventListener> listenerRef;

        WeakListener(final BandwidthMeter.EventListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onBandwidthSample(final int elapsedMs, final long bytes, final long bitrate) {
            // Once the caller's listener has been collected, samples are silently dropped, while
            // this wrapper stays registered with the delegate until removeEventListener is called
            // for that key.
            final BandwidthMeter.EventListener listener = this.listenerRef.get();
            if (null != listener) {
                listener.onBandwidthSample(elapsedMs, bytes, bitrate);
            }
        }


    }


}
