/*
 * Fans one player position callback out to several position listeners and lets a listener
 * unsubscribe itself from inside its own callback. onPosition holds the lock of the synchronized
 * listener collection, calls a snapshot copy of it, then applies removals that removeListener
 * queued while the dispatching flag was set. removeListener takes the same lock, so a removal from
 * another thread waits until the dispatch is over.
 */
package ru.ok.streamer.ui.player.rtmp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import ru.ok.media.BasePlayer;

public final class CompositeListener implements BasePlayer.PositionListener {

    /**
     * The synchronized wrapper is also the monitor used by onPosition and removeListener, so
     * addListener's add waits for a running dispatch as well.
     */
    private final Collection<BasePlayer.PositionListener> listeners = Collections.synchronizedCollection(new ArrayList<>());

    private final Collection<BasePlayer.PositionListener> pendingRemoval = Collections.synchronizedCollection(new ArrayList<>());

    private volatile boolean dispatching = false;

    public CompositeListener(BasePlayer.PositionListener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
    }

    @Override
    public void onPosition(long position) {
        synchronized (listeners) {
            dispatching = true;
            // Iterating over a copy keeps the loop valid when a callback adds a listener; a
            // listener added this way is first called on the next position.
            for (BasePlayer.PositionListener it : new ArrayList<>(listeners)) {
                it.onPosition(position);
            }
            dispatching = false;
            if (!pendingRemoval.isEmpty()) {
                synchronized (pendingRemoval) {
                    listeners.removeAll(pendingRemoval);
                    pendingRemoval.clear();
                }
            }
        }
    }

    public void removeListener(BasePlayer.PositionListener toRemove) {
        // listeners removed while dispatching are dropped once the loop has finished
        synchronized (listeners) {
            if (dispatching) {
                pendingRemoval.add(toRemove);
            } else {
                listeners.remove(toRemove);
            }
        }
    }

    public void addListener(BasePlayer.PositionListener newListener) {
        listeners.add(newListener);
    }
}
