/*
 * Uploads one saved file in 4 MiB chunks, resuming across runs from progress kept in shared
 * preferences under "dump.<index>.*" keys. save() records a slot with a random uuid, load()
 * rebuilds a task from it, and resume() drives uploadChunks. uploadChunks hashes the whole file
 * with MD5, sends each remaining chunk through a ChunkUploader with up to five attempts, and
 * persists the sent-chunk count and total error count. cleanup() deletes the file and the slot's
 * keys when the upload finishes, the file is gone, hashing fails or errors pass 50.
 */
package ru.ok.streamer.app.oom;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.ok.android.util2.StreamUtils;

public class UploadTask {
    final SharedPreferences prefs;
    /**
     * Slot number; every preference key of this task is built from it.
     */
    final int index;
    final File file;
    /**
     * Random id made in save() and sent with every chunk of this file.
     */
    final String uuid;
    final String type;
    final ChunkUploader uploader;

    public UploadTask(SharedPreferences prefs, int index, File file, String uuid, String type, ChunkUploader uploader) {
        this.prefs = prefs;
        this.index = index;
        this.file = file;
        this.uuid = uuid;
        this.type = type;
        this.uploader = uploader;
    }

    /**
     * A missing file drops the slot; otherwise sending continues from the saved chunk count.
     */
    public void resume() {
        if (!file.exists()) {
            cleanup();
            return;
        }

        uploadChunks();
    }

    /**
     * Removing the uuid, file and type keys makes load() return null for this slot from then on.
     */
    private void cleanup() {
        file.delete();
        prefs.edit()
                .remove("dump." + index + ".uuid")
                .remove("dump." + index + ".file")
                .remove("dump." + index + ".type")
                .apply();
    }

    @Nullable
    public static UploadTask load(@NonNull SharedPreferences prefs, int index, @NonNull ChunkUploader uploader) {
        // All three keys must be present; any one missing, as after cleanup, yields null.
        String uuid = prefs.getString("dump." + index + ".uuid", null);
        String filePath = prefs.getString("dump." + index + ".file", null);
        String type = prefs.getString("dump." + index + ".type", null);
        if (filePath != null && uuid != null && type != null) {
            File file = new File(filePath);
            return new UploadTask(prefs, index, file, uuid, type, uploader);
        } else {
            return null;
        }
    }

    private void uploadChunks() {
        // chunks_sent holds the next chunk index to send, and errors_count holds failed attempts
        // summed over all chunks and runs.
        String sentChunksKey = "dump." + index + ".chunks_sent";
        String errorCountKey = "dump." + index + ".errors_count";

        int chunksSent = prefs.getInt(sentChunksKey, 0);
        int errorCount = prefs.getInt(errorCountKey, 0);
        byte[] md5 = computeMd5();
        if (md5 == null) {
            cleanup();
        } else {
            // Ceiling division by 4194304 bytes: a 10,000,000-byte file gives 2 full chunks plus a
            // remainder, so 3. An empty file gives 0 chunks and is cleaned up at once.
            long chunkCount = file.length() % 4194304L == 0L ?
                    file.length() / 4194304L : file.length() / 4194304L + 1L;

            for (long chunkIndex = chunksSent; chunkIndex < chunkCount; ++chunkIndex) {
                boolean uploadSuccess = false;
                // Up to 5 attempts per chunk; success stores chunkIndex + 1 so a later run skips
                // it.
                for (int j = 0; j < 5; ++j) {
                    if (uploader.uploadChunk((int) chunkIndex, chunkCount, file, uuid, md5, type)) {
                        uploadSuccess = true;
                        prefs.edit().
                                putInt(sentChunksKey, (int) (chunkIndex + 1)).
                                apply();
                        break;
                    }

                    ++errorCount;
                    prefs.edit().
                            putInt(errorCountKey, errorCount).
                            apply();

                    // The count spans all chunks and runs, so the 51st failure in total abandons
                    // the upload and deletes the file.
                    if (errorCount > 50) {
                        cleanup();
                        return;
                    }
                }

                // Five failures in a row end this run but keep the slot and progress for the next
                // service run.
                if (!uploadSuccess) {
                    if (errorCount > 50) {
                        cleanup();
                    }

                    return;
                }
            }

            // Reached once every chunk is sent, including when chunkCount is 0.
            cleanup();
        }
    }

    @Nullable
    private byte[] computeMd5() {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream inputStream = null;

            try {
                inputStream = new FileInputStream(this.file);
                DigestInputStream digestStream = new DigestInputStream(inputStream, md5);

                byte[] buffer = new byte[8192];
                while (digestStream.read(buffer) != -1) {
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                StreamUtils.closeQuietly(inputStream);
            }

            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * A fresh uuid is made for each saved file, and all three slot keys are written in one
     * apply().
     */
    public static void save(@NonNull SharedPreferences prefs, int index, @NonNull String file, @NonNull String type) {
        UUID uuid = UUID.randomUUID();

        prefs.edit().
                putString("dump." + index + ".uuid", uuid.toString()).
                putString("dump." + index + ".file", file).
                putString("dump." + index + ".type", type).
                apply();
    }

    public static class HttpChunkUploader implements ChunkUploader {
        /**
         * A copy buffer shared by calls on this instance, so one instance must not extract chunks
         * concurrently.
         */
        private final byte[] buffer = new byte[8192];
        private final String url;
        private final OkHttpClient client;

        public HttpChunkUploader(@NonNull String url, @NonNull OkHttpClient client) {
            this.url = url;
            this.client = client;
        }

        @Override
        public boolean uploadChunk(int index, long chunkCount, @NonNull File dump, @NonNull String uuid, @NonNull byte[] md5, @NonNull String type) {
            Log.d("DebugFileUploadService", "Uploading chunk @ " + index);
            boolean uploadSuccess = false;
            File chunkFile = this.extractChunk(index, dump);
            if (chunkFile == null) {
                return false;
            } else {
                // The md5 part is the raw digest of the whole file, not of this chunk.
                MultipartBody body = (new MultipartBody.Builder()).
                        addFormDataPart("uuid", uuid).
                        addFormDataPart("chunk_number", String.valueOf(index)).
                        addFormDataPart("type", type).
                        addFormDataPart("app", "sampleapp").
                        addFormDataPart("chunk_count", String.valueOf(chunkCount)).
                        addFormDataPart("chunk", "chunk", MultipartBody.create(MediaType.parse("data/debug_file"), chunkFile)).
                        addFormDataPart("md5", "md5", MultipartBody.create(MediaType.parse("data/debug_file"), md5)).
                        build();
                Request request = (new Request.Builder()).
                        post(body).
                        url(this.url).
                        build();

                try {
                    Response response = this.client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        Log.e("DebugFileUploadService", "err code = " + response.code());
                        response.close();
                    } else {
                        Log.d("DebugFileUploadService", response.body().string());
                        uploadSuccess = true;
                    }
                } catch (IOException e) {
                    Log.e("DebugFileUploadService", "err", e);
                } finally {
                    chunkFile.delete();
                }

                return uploadSuccess;
            }
        }

        @Nullable
        private File extractChunk(int index, @NonNull File dump) {
            RandomAccessFile randomAccessFile = null;
            OutputStream outputStream = null;
            try {
                randomAccessFile = new RandomAccessFile(dump, "r");
                randomAccessFile.seek(index * 4194304);
                File file = File.createTempFile("hprof_tmp_chunk", "");
                outputStream = new FileOutputStream(file);

                for (int position = index * 4194304; position < (index + 1) * 4194304 && position < dump.length(); position += 8192) {
                    int readSize = randomAccessFile.read(this.buffer);
                    outputStream.write(this.buffer, 0, readSize);
                }

                outputStream.close();
                return file;
            } catch (IOException e) {
                return null;
            } finally {
                StreamUtils.closeQuietly(randomAccessFile);
                StreamUtils.closeQuietly(outputStream);

            }
        }
    }

    /**
     * Sends one chunk and reports success; UploadTask retries on false.
     */
    public interface ChunkUploader {
        @WorkerThread
        boolean uploadChunk(int index, long chunkCount, @NonNull File dump, @NonNull String uuid, @NonNull byte[] md5, @NonNull String type);
    }

}
