/*
 * Keeps an audio source polled on a background thread. The constructor builds AudioUtils from the
 * config and starts a worker that reads into a scratch buffer until stopped or until a read fails,
 * then releases AudioUtils. stop and finalize only raise the worker's flag, so release happens on
 * the worker thread after its current read returns.
 */
package ru.ok.audio.util;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioReader {
    private static final String TAG = "ru.ok.audio.util.a";

    private final AudioUtils audioUtils;
    private final PollWorker worker;

    public AudioReader(AudioConfig configs) {
        this.audioUtils = new AudioUtils(configs);
        // If the worker cannot be created or started, nothing else would release AudioUtils, so it
        // is released here before the exception propagates.
        try {
            this.worker = new PollWorker(audioUtils);
            this.worker.start();
        } catch (Exception e) {
            audioUtils.release();
            throw e;
        }
    }

    public boolean isRunning() {
        return this.audioUtils.isRunning();
    }

    public void stop() {
        this.worker.stopped = true;
    }

    public int getStatus() {
        return this.audioUtils.getStatus();
    }

    @Override
    protected void finalize() throws Throwable {
        if (this.worker != null) {
            this.worker.stopped = true;
        }
        super.finalize();
    }

    public void setVolume(int value) {
        this.audioUtils.setVolume(value);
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
                int r;
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (Exception e) {
                }
                // Reads go into one 1024-byte direct buffer that is rewound before each call, so
                // every read offers the whole buffer at offset 0.
                ByteBuffer bb = ByteBuffer.allocateDirect(1024);
                do {
                    if (this.stopped) {
                        return;
                    }
                    ((Buffer) bb).position(0);
                    r = this.audioUtils.read(bb, bb.position(), bb.remaining(), 200);
                } while (r >= 0);
                Log.w(AudioReader.TAG, "Failed to read data from mixer, exiting, result=" + r);
            } finally {
                this.audioUtils.release();
            }
        }
    }
}
