/*
 * Streams a file as the body of one POST and repeats the whole request when it fails. upload takes
 * ownership of the file and closes it whether it succeeds or fails. send rereads the file from its
 * first byte on every try and reports progress on the calling thread as chunks are written.
 */
package ru.ok.video.upload;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a video file to the upload url the API gave (video.getUploadUrl) in one POST, as the raw
 * body, reporting progress from 0 to 1. A failed attempt is started over, up to the given number
 * of attempts.
 */
public final class VideoUploader {

    public interface ProgressListener {
        void onProgress(float progress);
    }

    private static final int BUFFER = 64 * 1024;

    private VideoUploader() {
    }

    public static void upload(Uri url, RandomAccessFile file, String name, int attempts, ProgressListener listener)
            throws IOException {
        try {
            IOException last = null;
            // Zero or negative attempts still make one try. Every failed try sets last, so the
            // throw below never throws null.
            for (int i = 0; i < Math.max(1, attempts); i++) {
                try {
                    send(url, file, name, listener);
                    return;
                } catch (IOException e) {
                    last = e;
                }
            }
            throw last;
        } finally {
            // Closed after the final try, so callers must not use the file afterwards.
            file.close();
        }
    }

    private static void send(Uri url, RandomAccessFile file, String name, ProgressListener listener) throws IOException {
        long length = file.length();
        // Rewinds so a retry sends from the first byte, and its progress restarts near 0.
        file.seek(0);
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The body must be exactly length bytes, and the connection sends it without buffering
            // the whole file.
            conn.setFixedLengthStreamingMode(length);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Disposition", "attachment; filename=\"" + name + "\"");
            byte[] buffer = new byte[BUFFER];
            long sent = 0;
            try (OutputStream out = conn.getOutputStream()) {
                int n;
                while ((n = file.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    sent += n;
                    if (listener != null && length > 0) {
                        // With a 10 MiB file, the first 64 KiB chunk reports 0.00625. An empty
                        // file reports nothing.
                        listener.onProgress((float) sent / length);
                    }
                }
            }
            int code = conn.getResponseCode();
            // Any status from 200 to 299 passes. A 413 divides to 4 and fails this try.
            if (code / 100 != 2) {
                throw new IOException("upload failed: HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }
}
