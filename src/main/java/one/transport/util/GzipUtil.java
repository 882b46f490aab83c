/*
 * Compresses and decompresses whole byte arrays in memory using the JDK gzip streams, returning
 * null instead of throwing on an IOException.
 */
package one.transport.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {

    public static byte[] gunzip(byte[] buffer) {
        final ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        return gunzipStream(in);
    }

    private static byte[] gunzipStream(ByteArrayInputStream in) {
        // Input that is not valid gzip raises an IOException here, which gunzipStream turns into a
        // null result.
        try (final GZIPInputStream zipIn = new GZIPInputStream(in)) {
            return ThreadLocalBuffers.readFully(zipIn);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] gzip(byte[] buffer) {
        try {
            final PooledOutputStream out = new PooledOutputStream();
            final GZIPOutputStream zipOut = new GZIPOutputStream(out);
            zipOut.write(buffer);
            // Closing writes the remaining compressed data and the gzip trailer, so it must come
            // before toByteArray.
            zipOut.close();
            // PooledOutputStream.toByteArray also returns a grown buffer to the thread-local cache
            // before copying out the used bytes.
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

}
