/*
 * Drives BaseTimeScheduler ticks from an Android Handler bound to the Looper of the thread that
 * created it. start posts an immediate tick message, and each handled tick reposts itself after
 * interval milliseconds. stop removes pending messages. release also detaches the owner, so any
 * later tick does nothing.
 */
package ru.ok.android.player.timing;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Таймер на основе Handler
 */
public class TimeVideoScheduler extends BaseTimeScheduler {

    private final TickHandler handler;

    /**
     * Конструктор планировщика
     *
     * @param interval период в миллисекундах между тиками
     */
    public TimeVideoScheduler(final long interval) {
        super(interval);
        handler = new TickHandler(interval, this);
    }

    @Override
    public void start() {
        Log.d("TimeVideoScheduler", ">>> scheduleUpdateTimings");
        // Calling start while already running adds a second self-repeating chain, so ticks arrive
        // twice as often until stop.
        handler.scheduleTick();
    }

    @Override
    public void stop() {
        Log.d("TimeVideoScheduler", ">>> unScheduleUpdateTimings");
        handler.cancelTick();
    }

    @Override
    public void release() {
        super.release();
        Log.d("TimeVideoScheduler", ">>> destroy");
        handler.release();
    }

    static final class TickHandler extends Handler {

        private final long interval;
        private static final int MSG_TICK = 1;
        /**
         * Not final, so release can clear it and break the link from queued work back to the
         * scheduler.
         */
        private BaseTimeScheduler owner;

        public TickHandler(final long interval, final BaseTimeScheduler owner) {
            this.interval = interval;
            this.owner = owner;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == MSG_TICK) {
                // Rescheduled before the listeners run, so a stop or release from a listener
                // removes the next tick.
                sendMessageDelayed(obtainMessage(MSG_TICK), interval);

                tick();
            }
        }

        void tick() {
            BaseTimeScheduler owner = this.owner;
            if (null != owner) {
                owner.tick();
            }
        }

        void scheduleTick() {
            sendMessage(obtainMessage(MSG_TICK));
        }

        void cancelTick() {
            // A null token removes every pending message and callback on this handler, not only
            // tick messages.
            removeCallbacksAndMessages(null);
        }

        void release() {
            cancelTick();
            owner = null;
        }
    }

}
