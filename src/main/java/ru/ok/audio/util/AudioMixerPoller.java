/*
 * Wraps an AudioUtils built from the config and keeps reading from it on a background thread;
 * volume and activity queries go straight to AudioUtils. The constructor starts the worker at
 * once. From then on the worker releases AudioUtils when its loop ends, either after stop() or
 * finalize sets its flag or after a read returns a negative result. If creating or starting the
 * worker throws, the constructor releases AudioUtils itself and rethrows.
 */
package ru.ok.audio.util;

import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioMixerPoller {
    private static final String TAG = "ru.ok.audio.util.a";

    private final AudioUtils audioUtils;
    private final PollWorker pollWorker;

    public AudioMixerPoller(AudioConfig config) {
        this.audioUtils = new AudioUtils(config);
        try {
            this.pollWorker = new PollWorker(this.audioUtils);
            pollWorker.start();
        } catch (Exception e) {
            // No worker is running to release AudioUtils in its finally block, so it has to be
            // released here.
            this.audioUtils.release();
            throw e;
        }
    }

    public boolean isActive() {
        return audioUtils.isActive();
    }

    public void setVolume(int volume) {
        audioUtils.setVolume(volume);
    }

    public int getVolume() {
        return audioUtils.getVolume();
    }

    public void stop() {
        // Only sets the flag. The loop checks it between reads, so release happens after the
        // current read call returns.
        pollWorker.stopped = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the worker if the poller is collected without stop() being called. The null check
        // covers a constructor that threw before the field was assigned.
        final PollWorker pollWorker = this.pollWorker;
        if (pollWorker != null) {
            pollWorker.stopped = true;
        }
        super.finalize();
    }

    private static class PollWorker extends Thread {
        private final AudioUtils audioUtils;

        volatile boolean stopped;

        PollWorker(AudioUtils audioUtils) {
            super("TestPollWorker");
            this.audioUtils = audioUtils;
        }

        @Override
        public void run() {
            try {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (Exception ignore) {
                }

                // Keeps draining the mixer until stopped or a read fails.
                final ByteBuffer pollBuffer = ByteBuffer.allocateDirect(1024);
                while (!stopped) {
                    // The data read is discarded, so each pass refills the same buffer from offset
                    // 0. While the limit stays at capacity, every read is offered the full 1024
                    // bytes.
                    pollBuffer.position(0);
                    final int result = audioUtils.read(pollBuffer, pollBuffer.position(), pollBuffer.remaining(),
                            200);
                    if (result < 0) {
                        Log.w(TAG, "Failed to read data from mixer, exiting, result=" + result);
                        break;
                    }
                }
            } finally {
                // Runs when the loop exits normally, after a failed read, or when read throws, so
                // AudioUtils is released once the worker ends.
                audioUtils.release();
            }
        }
    }
}
