/*
 * Uploads a dump file to a server in fixed-size chunks and keeps its progress in
 * SharedPreferences, so an interrupted upload can resume later. save records a random UUID, the
 * path and the type under keys "dump.<index>.*". load rebuilds an uploader from those keys, and
 * upload then sends one chunk after another through a ChunkSender, storing the next chunk index
 * and a running error count after each try. When the file is gone, cannot be hashed, has been
 * fully sent or has passed 50 failures, reset deletes the file and every key for that index.
 */
package ru.ok.streamer.app.oom;

import android.content.SharedPreferences;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import ru.ok.android.util2.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class HprofUploader {
    /**
     * 4,194,304 bytes per chunk, so a 10,485,760-byte dump splits into chunks of 4,194,304,
     * 4,194,304 and 2,097,152 bytes.
     */
    final static int CHUNK_BYTES = 0x400000;

    final SharedPreferences preferences;
    /**
     * Sets the "dump.<index>." key prefix, so different indexes keep separate upload state.
     */
    final int dumpIndex;
    final File dumpFile;
    final String uuid;
    final String fileType;
    final HprofUploader.ChunkSender sender;

    public HprofUploader(@NonNull SharedPreferences preferences, int dumpIndex, File dumpFile,
                         String uuid, String fileType, ChunkSender sender) {
        this.preferences = preferences;
        this.dumpIndex = dumpIndex;
        this.dumpFile = dumpFile;
        this.uuid = uuid;
        this.fileType = fileType;
        this.sender = sender;
    }

    /**
     * A missing file clears its stored state, so load stops returning this dump.
     */
    public void upload() {
        if (!dumpFile.exists()) {
            reset();
            return;
        }
        uploadChunks();
    }

    /**
     * Also serves as the finishing step after a complete upload; apply writes the removals
     * asynchronously.
     */
    private void reset() {
        dumpFile.delete();
        preferences.edit()
                .remove("dump." + dumpIndex + ".uuid")
                .remove("dump." + dumpIndex + ".file")
                .remove("dump." + dumpIndex + ".type")
                .remove("dump." + dumpIndex + ".chunks_sent")
                .remove("dump." + dumpIndex + ".errors_count")
                .apply();
    }

    /**
     * Returns null unless uuid, file and type were all stored, as save does; the progress counters
     * are read later in uploadChunks.
     */
    @Nullable
    public static HprofUploader load(@NonNull SharedPreferences preferences, int dumpIndex, HprofUploader.ChunkSender sender) {
        String uuidStr = preferences.getString("dump." + dumpIndex + ".uuid", null);
        String filePath = preferences.getString("dump." + dumpIndex + ".file", null);
        String fileType = preferences.getString("dump." + dumpIndex + ".type", null);

        if (filePath == null || uuidStr == null || fileType == null) {
            return null;
        }

        return new HprofUploader(preferences, dumpIndex, new File(filePath), uuidStr, fileType, sender);
    }

    private void uploadChunks() {
        String chunksSentKey = "dump." + dumpIndex + ".chunks_sent";
        String errorsCountKey = "dump." + dumpIndex + ".errors_count";
        // Both counters persist between calls: chunks is the first chunk not yet acknowledged, and
        // errorsCount accumulates over every chunk and every run.
        int chunks = preferences.getInt(chunksSentKey, 0);
        int errorsCount = preferences.getInt(errorsCountKey, 0);
        long totalChunks;
        // The whole-file digest is computed again on each call and sent with every chunk; if
        // hashing fails, the dump is dropped.
        byte[] md5 = computeMd5();
        if (md5 == null) {
            reset();
            return;
        }

        // Ceiling division: 8,388,608 bytes gives exactly 2 chunks and 8,388,609 gives 3; an empty
        // file gives 0, so the loop is skipped and the dump is reset.
        if (dumpFile.length() % CHUNK_BYTES == 0) {
            totalChunks = dumpFile.length() / CHUNK_BYTES;
        } else {
            totalChunks = (dumpFile.length() / CHUNK_BYTES) + 1;
        }
        while (chunks < totalChunks) {
            // up to 5 attempts per chunk; the dump is dropped after more than 50 errors in total
            boolean chunkSent = false;
            for (int i = 0; i < 5; i++) {
                if (sender.sendChunk(chunks, totalChunks, dumpFile, uuid, md5, fileType)) {
                    // Storing chunks + 1 right after a success means a restart resumes at the next
                    // chunk instead of resending this one.
                    preferences.edit().putInt(chunksSentKey, chunks + 1).apply();
                    chunkSent = true;
                    break;
                }
                errorsCount += 1;
                preferences.edit().putInt(errorsCountKey, errorsCount).apply();
                // Each failure is persisted before this check, so the 50-error limit also counts
                // failures from earlier runs.
                if (errorsCount > 50) {
                    reset();
                    return;
                }
            }

            // Five failures in a row end this run but keep the stored state, so a later upload
            // call retries from this same chunk.
            if (!chunkSent) {
                if (errorsCount > 50)
                    reset();
                return;
            }
            chunks++;
        }

        // Every chunk was acknowledged, so the file and its keys are removed.
        reset();
    }

    /**
     * Streams the file through a DigestInputStream in 8 KiB reads, and the read loop exists only
     * to feed bytes to the digest; returns null if MD5 is unavailable or the file cannot be read.
     */
    @Nullable
    private byte[] computeMd5() {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(dumpFile);
            DigestInputStream dis = new DigestInputStream(fileInputStream, md);

            byte[] buffer = new byte[8 * 1024];
            while (dis.read(buffer) != -1) ;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamUtils.closeQuietly(fileInputStream);
        }
        return md.digest();
    }

    /**
     * Starts a new upload record with a random UUID; chunks_sent and errors_count are not written
     * here and read as 0 when absent.
     */
    public static void save(@NonNull SharedPreferences preferences, int index, String filePath, String fileType) {
        UUID uuid = UUID.randomUUID();
        preferences.edit()
                .putString("dump." + index + ".uuid", uuid.toString())
                .putString("dump." + index + ".file", filePath)
                .putString("dump." + index + ".type", fileType)
                .apply();
    }

    /**
     * Returns true only when the chunk was accepted; false counts as one failed attempt in
     * uploadChunks.
     */
    public interface ChunkSender {
        boolean sendChunk(int chunkIndex, long totalChunks, File dumpFile, String uuid, byte[] md5, String fileType);
    }

    public static class ChunkUploader implements ChunkSender {
        private final String uploadUrl;
        private final OkHttpClient client;
        /**
         * Reused by every extractChunk call made on this instance.
         */
        private final byte[] buffer = new byte[8 * 1024];

        public ChunkUploader(String uploadUrl, OkHttpClient client) {
            this.uploadUrl = uploadUrl;
            this.client = client;
        }

        @Override
        public boolean sendChunk(int chunkIndex, long totalChunks, File dumpFile, String uuid,
                                 byte[] md5, String fileType) {
            Log.d("DebugFileUploadService", "Uploading chunk @ " + chunkIndex);
            // The slice is copied to its own temp file so it can be passed to RequestBody.create
            // as the chunk part; a failed copy counts as a failed send.
            File tmpFile = extractChunk(chunkIndex, dumpFile);
            if (tmpFile == null) {
                return false;
            }

            MultipartBody requestBody = new MultipartBody.Builder()
                    .addFormDataPart("uuid", uuid)
                    .addFormDataPart("chunk_number", String.valueOf(chunkIndex))
                    .addFormDataPart("type", fileType)
                    .addFormDataPart("app", "oklive")
                    .addFormDataPart("chunk_count", String.valueOf(totalChunks))
                    .addFormDataPart("chunk", "chunk", RequestBody.create(MediaType.parse("data/debug_file"), tmpFile))
                    .addFormDataPart("md5", "md5", RequestBody.create(MediaType.parse("data/debug_file"), md5))
                    .build();

            Request request = new Request.Builder()
                    .post(requestBody)
                    .url(uploadUrl)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // A non-2xx status counts as a failure, and the response is closed here because
                // its body is not read.
                if (!response.isSuccessful()) {
                    Log.e("DebugFileUploadService", "err code = " + response.code());
                    response.close();
                    return false;
                }

                Log.d("DebugFileUploadService", response.body().string());
            } catch (IOException e) {
                Log.e("DebugFileUploadService", "err", e);
                return false;
            } finally {
                // The temp chunk file is deleted whether or not the post succeeded.
                tmpFile.delete();
            }
            return true;
        }

        // Copies the chunk's slice of the dump into a temp file.
        private File extractChunk(int chunkIndex, File dumpFile) {
            RandomAccessFile raf = null;
            FileOutputStream fos = null;
            try {
                raf = new RandomAccessFile(dumpFile, "r");
                // Byte offset where the chunk starts; for example, chunk 2 starts at 8,388,608.
                int offset = chunkIndex * CHUNK_BYTES;
                raf.seek(offset);

                File tmpFile = File.createTempFile("hprof_tmp_chunk", "");
                fos = new FileOutputStream(tmpFile);
                // Copies buffer-sized reads until the chunk's end or the file's end, so the last
                // chunk can be shorter than CHUNK_BYTES.
                while (offset < (chunkIndex + 1) * CHUNK_BYTES && offset < dumpFile.length()) {
                    int read = raf.read(buffer);
                    fos.write(buffer, 0, read);
                    offset += buffer.length;
                }

                fos.close();
                return tmpFile;
            } catch (IOException e) {
                return null;
            } finally {
                StreamUtils.closeQuietly(raf);
                StreamUtils.closeQuietly(fos);
            }
        }
    }
}
