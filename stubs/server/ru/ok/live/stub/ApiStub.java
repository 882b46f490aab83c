// Stand-in for the app's API server (https://api.ok.ru/, see AccountUtils.getServerUrl): a local HTTPS
// server that answers the API methods from its own store (ApiStore, seeded from stubs/server/api-seed.json),
// serves plain generated placeholder images and media (HlsMedia), and lets a run read SMS codes. With it runs the
// stream publishing endpoint (PublishReceiver) and the stream calls' signalling (SignalingStub).
package ru.ok.live.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Requests: GET or POST (form body) to /api/{family}/{method}; the method name is the path with '/' for '.'.
 * Errors come back with the "Invocation-Error" header and {error_code, error_msg[, error_data]}, as
 * ok.android.client.ApiClient reads them. /img/{key}.png is a placeholder image, /media/ a video's HLS
 * (HlsMedia), /upload/{ids} a photo upload, /stub/sms?phone= the last SMS code the store made for a phone.
 */
public final class ApiStub {
    public static final String STARTED = "ru.ok.live.stub.api";
    final ApiStore store;
    final String base;
    private final HttpsServer server;
    private final PublishReceiver publishing;
    /** The live chat, started and stopped with this server. */
    final ChatStub chat;
    /** The stream calls' signalling, started and stopped with this server. */
    private final SignalingStub signaling;

    public ApiStub(String host, int port, File keyStore, File seed) throws Exception {
        base = "https://" + host + (port == 443 ? "" : ":" + port) + "/";
        store = new ApiStore(seed, base);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        // JDK's own TLS, whatever providers the host JVM (e.g. a test sandbox) put first
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        // A Robolectric sandbox puts Conscrypt first, and the JDK's TLS engine then fails on its curves: use
        // Conscrypt's TLS where it is installed already, else make the JDK's engine set up its curves now.
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        chat = new ChatStub(host, store, ssl);
        signaling = new SignalingStub(host, ssl, chat::isCallKey);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        }));
        publishing = new PublishReceiver(host, PublishReceiver.PORT, store, chat::ended);
        server.createContext("/api/", this::api);
        server.createContext("/img/", this::image);
        server.createContext("/media/", new HlsMedia(store)::handle);
        server.createContext("/karaoke/", this::karaoke);
        server.createContext("/masks/", ex -> { // a mask download: its scene
            ex.getResponseHeaders().set("Connection", "close");
            String scene = store.maskScene(ex.getRequestURI().getPath().substring("/masks/".length()));
            send(ex, scene == null ? 404 : 200, "text/plain", scene == null ? new byte[0] : scene.getBytes(StandardCharsets.UTF_8), null);
        });
        // a recorded video's chat replay (url_chat_archive)
        server.createContext("/chat/", ex -> send(ex, 200, "application/json",
                chat.archive(ex.getRequestURI().getPath().substring("/chat/".length())).getBytes(StandardCharsets.UTF_8), null));
        // photo upload (photosV2.getUploadUrl): a POST of the image to /upload/{slot ids}
        server.createContext("/upload/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonElement out;
            try {
                out = store.upload(ex.getRequestURI().getPath().substring("/upload/".length()), filePart(body));
            } catch (ApiStore.ApiError e) {
                send(ex, 404, "text/plain", new byte[0], null);
                return;
            }
            send(ex, 200, "application/json", new Gson().toJson(out).getBytes(StandardCharsets.UTF_8), null);
        });
        // debug files (DebugFileUploadService, at the "debug.upload.url" setting) and what came in, for a run to read
        DebugUploads debugUploads = new DebugUploads();
        server.createContext("/debug/upload", debugUploads::upload);
        server.createContext("/stub/debug-uploads", ex -> send(ex, 200, "application/json", debugUploads.files.toString().getBytes(StandardCharsets.UTF_8), null));
        server.createContext("/stub/settings", ex -> {
            store.setSettings(params(ex));
            send(ex, 200, "text/plain", new byte[0], null);
        });
        server.createContext("/stub/logs", ex -> send(ex, 200, "application/json", store.logs.toString().getBytes(StandardCharsets.UTF_8), null));
        server.createContext("/stub/sms", ex -> {
            String code = store.smsCodes.get(params(ex).get("phone"));
            send(ex, code == null ? 404 : 200, "text/plain", code == null ? new byte[0] : code.getBytes(StandardCharsets.UTF_8), null);
        });
        // the questions sent to promo events, as a run reads them
        server.createContext("/stub/questions", ex -> {
            send(ex, 200, "application/json", new Gson().toJson(store.questions()).getBytes(StandardCharsets.UTF_8), null);
        });
    }

    public ApiStub start() throws Exception {
        chat.open();
        signaling.open();
        server.start();
        publishing.start();
        return this;
    }

    public void stop() throws InterruptedException, IOException {
        server.stop(0);
        // a bounded wait: with clients still connected, a WebSocket server's selector thread may not end
        chat.stop(1000);
        signaling.stop(1000);
        publishing.stop();
    }

    /** A test's own call to the billing stand-in: a user's last unpaid donation to a video is paid, and its chat told. */
    public void pay(String vid, String uid) {
        store.pay(vid, uid);
    }

    /** The SMS code the store made for a phone, or null. */
    public String smsCode(String phone) {
        return store.smsCodes.get(phone);
    }

    private void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/".length()).replace('/', '.');
        JsonElement out;
        String error = null;
        try {
            out = store.call(method, params(ex));
        } catch (ApiStore.ApiError e) {
            JsonObject o = new JsonObject();
            o.addProperty("error_code", e.code);
            o.addProperty("error_msg", e.getMessage());
            if (e.field != null) o.addProperty("error_field", e.field);
            if (e.data != null) o.addProperty("error_data", e.data);
            out = o;
            error = e.code + "";
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject o = new JsonObject();
            o.addProperty("error_code", 1);
            o.addProperty("error_msg", "UNKNOWN : " + e);
            out = o;
            error = "1";
        }
        // a method that answers nothing (JsonNull) sends an empty body
        send(ex, 200, "application/json;charset=utf-8", out.isJsonNull() ? new byte[0] : new Gson().toJson(out).getBytes(StandardCharsets.UTF_8), error);
    }

    /** The file in a one-part multipart body: between the part's blank line and the closing boundary line. */
    private static byte[] filePart(byte[] body) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int from = s.indexOf("\r\n\r\n"), to = s.lastIndexOf("\r\n--");
        return from < 0 || to < from + 4 ? body : Arrays.copyOfRange(body, from + 4, to);
    }

    /** An uploaded photo as it was sent, else a plain solid image, its colour taken from the key so different pictures differ. */
    private void image(HttpExchange ex) throws IOException {
        // one image a connection: a JDK client left with an image half read drains it on a keep-alive cleaner thread,
        // which fails on a Robolectric sandbox's TLS engine
        ex.getResponseHeaders().set("Connection", "close");
        String key = ex.getRequestURI().getPath().substring("/img/".length());
        byte[] uploaded = key.startsWith("p") ? store.photoData.get(key.substring(1).replace(".png", "")) : null;
        if (uploaded != null) {
            send(ex, 200, "application/octet-stream", uploaded, null);
            return;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        send(ex, 200, "image/png", bo.toByteArray(), null);
    }

    /** A karaoke song's lyrics ({id}.json: each word with its trailing space) or backing track ({id}.mp3: a tone of the song's length, as WAV audio). */
    private void karaoke(HttpExchange ex) throws IOException {
        // one download a connection: the app's downloader opens one connection for the length and another for the body
        ex.getResponseHeaders().set("Connection", "close");
        String name = ex.getRequestURI().getPath().substring("/karaoke/".length());
        JsonObject song = store.song(name.replaceAll("\\..*", ""));
        if (song == null) {
            send(ex, 404, "text/plain", new byte[0], null);
        } else if (name.endsWith(".json")) {
            // the app joins a line's words as they come: each word's value carries its own trailing space
            JsonElement lyrics = song.get("_lyrics").deepCopy();
            for (JsonElement line : lyrics.getAsJsonArray())
                for (JsonElement word : line.getAsJsonObject().getAsJsonArray("words"))
                    word.getAsJsonObject().addProperty("value", word.getAsJsonObject().get("value").getAsString() + " ");
            send(ex, 200, "application/json", lyrics.toString().getBytes(StandardCharsets.UTF_8), null);
        } else {
            int rate = 8000, samples = rate * song.get("duration").getAsInt() / 1000;
            java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
            for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
            send(ex, 200, "audio/wav", wav.array(), null);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.ISO_8859_1), p);
            }
        }
        return p;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String error) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (error != null) ex.getResponseHeaders().set("Invocation-Error", error);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** For runs: java ru.ok.live.stub.ApiStub host port keystore.p12 api-seed.json */
    public static void main(String[] args) throws Exception {
        new ApiStub(args[0], Integer.parseInt(args[1]), new File(args[2]), new File(args[3])).start();
        System.out.println("API stand-in on https://" + args[0] + ":" + args[1] + "/");
    }
}
