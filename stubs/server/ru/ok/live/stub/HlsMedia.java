// Stand-in for the video servers' HLS streams (served by the API stand-in, ApiStub, at /media/): a stored video's
// media playlist and its segments, each a plain generated run of ADTS frames (AAC-LC, 8 kHz, mono).
package ru.ok.live.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * /media/{id}.m3u8: a recorded video's finished playlist covering its duration, or for a live one a window of
 * three segments at the clock's edge that slides as time goes on; /media/{id}/{sequence}.aac: one segment.
 */
final class HlsMedia {
    private static final int SEGMENT_SECONDS = 4;
    private static final int FRAME_SAMPLES = 1024, RATE = 8000, PAYLOAD = 16;
    private final ApiStore store;

    HlsMedia(ApiStore store) {
        this.store = store;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/media/".length());
        JsonObject video = store.row("videos", path.replaceAll("[./].*", ""));
        byte[] body;
        if (video == null) {
            body = null;
        } else if (path.endsWith(".m3u8")) {
            body = playlist(video, System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII);
        } else {
            body = segment(seconds(video, Long.parseLong(path.replaceAll(".*/|\\.aac$", ""))));
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "audio/aac");
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (body != null) os.write(body);
        }
    }

    private static boolean live(JsonObject video) {
        return "ONLINE".equals(video.get("status").getAsString());
    }

    /** A recorded video's duration in whole seconds (the store keeps milliseconds). */
    private static int duration(JsonObject video) {
        long ms = video.has("duration") ? video.get("duration").getAsLong() : 0;
        return ms > 0 ? (int) ((ms + 999) / 1000) : SEGMENT_SECONDS;
    }

    /** The length of one segment: a recorded video's last one holds what is left of its duration. */
    private static int seconds(JsonObject video, long sequence) {
        return live(video) ? SEGMENT_SECONDS : (int) Math.min(SEGMENT_SECONDS, duration(video) - sequence * SEGMENT_SECONDS);
    }

    private static String playlist(JsonObject video, long nowMs) {
        boolean live = live(video);
        String id = video.get("id").getAsString();
        long first = live ? nowMs / 1000 / SEGMENT_SECONDS - 2 : 0;
        long count = live ? 3 : (duration(video) + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (long s = first; s < first + count; s++) {
            b.append("#EXTINF:").append(seconds(video, s)).append(".0,\n").append(id).append('/').append(s).append(".aac\n");
        }
        return live ? b.toString() : b.append("#EXT-X-ENDLIST\n").toString();
    }

    /** ADTS frames for the given seconds: 7-byte headers (no CRC) each followed by a zero payload. */
    private static byte[] segment(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 7 + PAYLOAD;
        for (int i = 0; i < seconds * RATE / FRAME_SAMPLES; i++) {
            // sync word, MPEG-4, no CRC; profile LC, sampling index 11 (8000 Hz), 1 channel; frame length; fullness 0x7FF
            out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (1 << 6 | 11 << 2), (byte) (1 << 6 | length >> 11),
                    (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC}, 0, 7);
            out.write(new byte[PAYLOAD], 0, PAYLOAD);
        }
        return out.toByteArray();
    }
}
