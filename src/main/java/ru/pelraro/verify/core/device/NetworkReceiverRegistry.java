/*
 * Reference-counts holders of the network state receiver in a static set: the receiver is enabled
 * when the first holder is added and disabled when the last is removed or all are cleared. Every
 * change to the set happens under the class lock, so enable and disable calls stay in step with
 * the set size.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;

import java.util.HashSet;

import ru.pelraro.verify.core.utils.network.NetworkStateReceiver;

public class NetworkReceiverRegistry {

    private static final HashSet<Object> receivers = new HashSet<>();

    static void unregister(Context context,
                           Object holder) {
        synchronized (NetworkReceiverRegistry.class) {
            if (receivers.remove(holder) && receivers.isEmpty()) {
                NetworkStateReceiver.disableReceiver(context);
            }
        }
    }

    static void unregisterAll(Context context) {
        synchronized (NetworkReceiverRegistry.class) {
            if (!receivers.isEmpty()) {
                receivers.clear();
                NetworkStateReceiver.disableReceiver(context);
            }
        }
    }

    static void register(Context context,
                         Object holder,
                         int flags) {
        // Zero flags return before taking the lock; only the lowest bit has any effect, so flags
        // of 2 register nothing.
        if (flags == 0) {
            return;
        }

        synchronized (NetworkReceiverRegistry.class) {
            // lowest bit: keep the holder registered with the network state receiver
            if ((flags & 1) == 1) {
                if (receivers.add(holder) && receivers.size() == 1) {
                    NetworkStateReceiver.enableReceiver(context);
                }
            }
        }
    }

}
