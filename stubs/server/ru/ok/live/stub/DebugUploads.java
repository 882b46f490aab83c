// Stand-in for the server that takes the app's debug files (DebugFileUploadService: heap dumps, transport traces,
// player logs), served by the API stand-in at the address the "debug.upload.url" setting gives: it collects the
// multipart chunks of each upload, checks the whole file's MD5 and keeps the file, unzipped.
package ru.ok.live.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import okhttp3.MultipartReader;
import okio.Okio;

final class DebugUploads {
    /** uuid -> chunk number -> bytes, until all chunks of the upload are here */
    private final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>();
    /** Finished uploads: {uuid, type, app, content (base64 of the unzipped file)} */
    final JsonArray files = new JsonArray();

    /** POST multipart: uuid, chunk_number, chunk_count, type, app, chunk, md5. */
    synchronized void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(ex.getRequestBody())),
                type.substring(type.indexOf("boundary=") + "boundary=".length()))) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = part.headers().get("Content-Disposition");
                String name = disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
                parts.put(name, part.body().readByteArray());
            }
        }
        String uuid = text(parts, "uuid");
        TreeMap<Integer, byte[]> got = chunks.computeIfAbsent(uuid, k -> new TreeMap<>());
        got.put(Integer.parseInt(text(parts, "chunk_number")), parts.get("chunk"));
        int status = 200;
        if (got.size() == Integer.parseInt(text(parts, "chunk_count"))) {
            chunks.remove(uuid);
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] c : got.values()) whole.write(c);
            try {
                if (!Arrays.equals(MessageDigest.getInstance("MD5").digest(whole.toByteArray()), parts.get("md5"))) {
                    status = 400;
                } else {
                    JsonObject file = new JsonObject();
                    file.addProperty("uuid", uuid);
                    file.addProperty("type", text(parts, "type"));
                    file.addProperty("app", text(parts, "app"));
                    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(whole.toByteArray()))) {
                        file.addProperty("content", Base64.getEncoder().encodeToString(in.readAllBytes()));
                    }
                    files.add(file);
                }
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        byte[] body = (status == 200 ? "ok" : "md5 mismatch").getBytes();
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return new String(parts.get(name));
    }
}
