/*
 * A Handler that holds its target only through a WeakReference, so queued messages do not keep the
 * target alive and are dropped once it is collected. removeDuplicates starts as true. While it is
 * set, both sending and handling clear other pending messages with the same what, so bursts
 * collapse to one delivery.
 */
package ru.ok.streamer.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler<T extends WeakHandler.MessageListener> extends Handler {

    private final WeakReference<T> targetRef;

    private boolean removeDuplicates = true;

    public interface MessageListener {

        void onMessage(Message message);
    }

    public WeakHandler(T target) {
        this.targetRef = new WeakReference<>(target);
    }

    @Override
    public void handleMessage(Message message) {
        T target = targetRef.get();
        if (target != null) {
            if (removeDuplicates) {
                // Clears later queued copies of this what before dispatch, so the target sees one
                // message instead of a backlog.
                removeMessages(message.what);
            }
            target.onMessage(message);
        }
    }

    public MessageSender sender() {
        return new MessageSender();
    }

    public class MessageSender {

        private boolean useEmptyMessage = true;
        private long delayMillis;
        private int arg1, arg2;
        private Object obj;

        /**
         * Example with a 300 ms delay: send(5) followed by send(5) 100 ms later removes the first,
         * so a single message arrives 400 ms after the start. With the defaults, an empty message
         * is posted with no delay.
         */
        public void send(int what) {
            if (removeDuplicates) {
                removeMessages(what);
            }
            if (useEmptyMessage) {
                sendEmptyMessageDelayed(what, delayMillis);
            } else {
                sendMessageDelayed(Message.obtain(WeakHandler.this, what, arg1, arg2, obj), delayMillis);
            }
        }

    }
}
