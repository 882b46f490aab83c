/*
 * Uploads a file in fixed-size chunks through a pluggable ChunkSender, keeping its progress in
 * SharedPreferences under keys prefixed with "dump." and the slot index. save records a file path,
 * type and fresh UUID for a slot, load rebuilds an uploader from those keys, and upload sends the
 * chunks in order. Sent-chunk and error counters are stored after every attempt, so a later upload
 * call resumes from the last sent chunk. On success, a missing file, a failed checksum or too many
 * errors, cleanup deletes the file and the slot's path, UUID and type keys.
 */
package ru.ok.streamer.app.oom;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import ru.ok.android.util2.StreamUtils;

public class DumpUploader {
    /**
     * 4 MiB per chunk, also used by HttpChunkUploader to compute byte offsets.
     */
    private static final int CHUNK_SIZE = 4096 * 1024;
    private static final int MAX_CHUNK_RETRIES = 5;
    /**
     * Limit on failures summed over all chunks and all upload calls, because the counter is
     * persisted.
     */
    private static final int MAX_TOTAL_ERRORS = 50;

    final File file;
    final String uuid;
    final int index;
    final SharedPreferences prefs;
    final ChunkSender sender;
    final String type;

    private void cleanup() {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        prefs.edit().remove("dump." + index + ".uuid").remove("dump." + index + ".file")
                .remove("dump." + index + ".type").apply();
    }

    /**
     * Streams the whole file through a DigestInputStream and returns its digest, or null if MD5 is
     * unavailable or reading fails.
     */
    private byte[] computeMd5() {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            DigestInputStream dis = new DigestInputStream(is, md5);
            byte[] buffer = new byte[8192];
            // The empty loop body is intended: each read feeds the digest.
            while (dis.read(buffer) != -1) {
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamUtils.closeQuietly(is);
        }
        return md5.digest();
    }

    private void uploadChunks() {
        String chunksSentPrefName = "dump." + index + ".chunks_sent";
        String errorCountPrefName = "dump." + index + ".errors_count";
        // Both counters resume from earlier runs, so an interrupted upload continues at the next
        // unsent chunk.
        int chunk = prefs.getInt(chunksSentPrefName, 0);
        int error = prefs.getInt(errorCountPrefName, 0);
        byte[] md5 = computeMd5();
        if (md5 == null) {
            cleanup();
            return;
        }
        long length = file.length();
        // Ceiling division, for example a 10 MiB file gives 2 full chunks plus 1 partial, so 3. An
        // empty file gives 0, the loop is skipped and cleanup runs at once.
        long chunkCount = length % CHUNK_SIZE == 0 ? (length / CHUNK_SIZE) : (length / CHUNK_SIZE + 1);

        while (chunk < chunkCount) {
            int allowedRetries = MAX_CHUNK_RETRIES;
            boolean processed = false;
            // Each chunk gets up to 5 attempts, but every failure also counts toward the persisted
            // total.
            while (allowedRetries-- > 0) {
                if (sender.send(chunk, chunkCount, file, uuid, md5, type)) {
                    chunk++;
                    // Progress is saved after each chunk, so a crash here costs at most a resend
                    // of the current chunk.
                    prefs.edit().putInt(chunksSentPrefName, chunk).apply();
                    processed = true;
                    break;
                } else {
                    error++;
                    prefs.edit().putInt(errorCountPrefName, error).apply();
                    if (error > MAX_TOTAL_ERRORS) {
                        cleanup();
                        return;
                    }
                }
            }
            // All attempts for this chunk failed: stop and leave the keys in place so a later
            // upload call retries from this chunk.
            if (!processed) {
                if (error > MAX_TOTAL_ERRORS) {
                    cleanup();
                }
                return;
            }
        }
        // Success. Remove from prefs
        cleanup();
    }

    /**
     * Blocking call that runs the whole upload on the caller's thread.
     */
    public void upload() {
        if (file.exists()) {
            uploadChunks();
        } else {
            cleanup();
        }
    }

    /**
     * Returns null when the slot has no complete record, meaning no path, UUID or type.
     */
    public static DumpUploader load(SharedPreferences prefs, int idx, DumpUploader.ChunkSender chunkSender) {
        String uuid = prefs.getString("dump." + idx + ".uuid", null);
        String path = prefs.getString("dump." + idx + ".file", null);
        String type = prefs.getString("dump." + idx + ".type", null);
        if (path == null || uuid == null || type == null) {
            return null;
        }
        File file = new File(path);
        return new DumpUploader(prefs, idx, file, uuid, type, chunkSender);
    }

    /**
     * A new random UUID each time, so saving to the same idx replaces the earlier record and
     * starts a new upload identity.
     */
    public static void save(SharedPreferences prefs, int idx, String path, String type) {
        UUID uuid = UUID.randomUUID();

        prefs.edit().putString("dump." + idx + ".uuid", uuid.toString()).putString("dump." + idx + ".file", path)
                .putString("dump." + idx + ".type", type).apply();
    }

    public DumpUploader(SharedPreferences prefs, int index, File file, String uuid, String type, ChunkSender sender) {
        this.prefs = prefs;
        this.index = index;
        this.file = file;
        this.uuid = uuid;
        this.type = type;
        this.sender = sender;
    }

    /**
     * Copies the requested chunk into a temp file and posts it as multipart form data together
     * with the UUID, the chunk position and the whole-file MD5.
     */
    public static class HttpChunkUploader implements ChunkSender {
        private final String url;

        @Override public boolean send(int chunkIndex, long chunkCount, File file, String fileUuid, byte[] md5,
                String type) {
            Log.d("DebugFileUploadService", "Uploading chunk @ " + chunkIndex);
            File chunkFile = extractChunk(chunkIndex, file);
            if (chunkFile == null) {
                return false;
            }

            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
            bodyBuilder.addFormDataPart("uuid", fileUuid);
            bodyBuilder.addFormDataPart("chunk_number", String.valueOf(chunkIndex));
            bodyBuilder.addFormDataPart("type", type);
            bodyBuilder.addFormDataPart("app", "oklive");
            bodyBuilder.addFormDataPart("chunk_count", String.valueOf(chunkCount));
            // The chunk and the MD5 are sent as file parts. The other values go as plain form
            // fields.
            bodyBuilder.addFormDataPart("chunk", "chunk", RequestBody.create(MediaType.parse("data/debug_file"), chunkFile));
            bodyBuilder.addFormDataPart("md5", "md5", RequestBody.create(MediaType.parse("data/debug_file"), md5));
            MultipartBody requestBody = bodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(requestBody);
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            // The temp chunk file is deleted in the finally block whether the request succeeds or
            // fails.
            try {
                // Synchronous OkHttp call. A non-2xx code or an IOException makes the chunk count
                // as a failure.
                Response execute = okHttpClient.newCall(request).execute();
                if (!execute.isSuccessful()) {
                    Log.e("DebugFileUploadService", "err code = " + execute.code());
                    execute.close();
                    return false;
                } else {
                    // Reading the body with string() consumes the response and closes it.
                    Log.d("DebugFileUploadService", execute.body().string());
                }
            } catch (IOException e) {
                Log.e("DebugFileUploadService", "err", e);
                return false;
            } finally {
                //noinspection ResultOfMethodCallIgnored
                chunkFile.delete();
            }
            return true;
        }

        /**
         * Copy buffer owned by the instance, so concurrent send calls on one uploader would share
         * it.
         */
        private final byte[] buffer = new byte[8192];
        private final OkHttpClient okHttpClient;

        public HttpChunkUploader(String url, OkHttpClient okHttpClient) {
            this.url = url;
            this.okHttpClient = okHttpClient;
        }

        private File extractChunk(int chunkIndex, File file) {
            RandomAccessFile is = null;
            OutputStream os = null;
            try {
                is = new RandomAccessFile(file, "r");
                // Byte offset of the chunk, for example chunk 2 starts at 2 × 4194304 = 8388608.
                int toPosition = chunkIndex * DumpUploader.CHUNK_SIZE;
                is.seek(toPosition);
                File f = File.createTempFile("hprof_tmp_chunk", "");
                os = new FileOutputStream(f);
                // Copies 8192 bytes at a time until the chunk boundary or the end of the file, so
                // the last chunk can be shorter.
                for (int i = toPosition; i < (chunkIndex + 1) * DumpUploader.CHUNK_SIZE && i < file.length(); i += 8192) {
                    int length = is.read(buffer);
                    os.write(buffer, 0, length);
                }
                os.close();
                return f;
            } catch (IOException e) {
                return null;
            } finally {
                StreamUtils.closeQuietly(is);
                StreamUtils.closeQuietly(os);
            }
        }
    }

    /**
     * Returns true only when the chunk was delivered. A false return counts as one error.
     */
    public interface ChunkSender {
        boolean send(int chunkIndex, long chunkCount, File file, String fileUuid, byte[] md5, String type);
    }
}
