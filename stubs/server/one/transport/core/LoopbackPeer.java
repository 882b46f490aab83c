/*
 * Each message from the datagram link is handled on a worker thread: serve splits it into
 * trailers, headers and body, looks up the key named by the "e" trailer among the keys this peer
 * has handed out, decrypts, decompresses when a "z" header is set, and picks the handler by the
 * "req.h" header. Key exchange answers and unknown-key errors go back unencrypted; all other
 * answers go back encrypted with the request's key on the same stream, and errors carry an "err"
 * header with an empty body. An "init" exchange derives a key from the client's point and signs a
 * SHA-1 of the new point, key and reference with the long-lived signing key. A "renew" exchange
 * sends a random new key encrypted under the old one. Keys are kept only in memory for this peer's
 * lifetime.
 */
package one.transport.core;

// Stands in for the UDP transport's server (the peer a TransportClient talks to): it answers key
// exchanges (ECDH on prime256v1, signed with its own signing key) and "http-proxy" requests, which
// it carries out against the real HTTP URL named in the request, on this machine.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.encoders.Hex;

import one.transport.c.cipher.CompressionMode;
import one.transport.cipher.ThreadLocalCipher;
import one.transport.datagram.SocketConfig;
import one.transport.keyexchange.KeyReference;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.util.VarInt;

public final class LoopbackPeer implements AutoCloseable {

    private static final X9ECParameters CURVE = X962NamedCurves.getByName("prime256v1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    private final SecureRandom random = new SecureRandom();
    private final AsymmetricCipherKeyPair signingKey;
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    private final AtomicInteger keySerial = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final DatagramLink link;
    /** Requests served, by handler name. */
    public final Map<String, AtomicInteger> served = new ConcurrentHashMap<>();
    /** The URLs of the "http-proxy" requests carried out, in order. */
    public final java.util.Queue<String> proxied = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public LoopbackPeer() throws IOException {
        signingKey = newKeyPair();
        SocketConfig cfg = new SocketConfig();
        cfg.timeout = 300;
        link = new DatagramLink(Providers.socketOpener.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), cfg),
                this::onMessage, "ut2-peer").start();
    }

    public int port() {
        return link.port();
    }

    /** The hex public key clients verify this peer's key exchange answers with. */
    public String publicKeyHex() {
        return Hex.toHexString(((ECPublicKeyParameters) signingKey.getPublic()).getQ().getEncoded(false));
    }

    /**
     * A udp.config, as the app's settings carry it, that routes requests to apiHost (and its images, when asked)
     * through this peer, reached at peerHost.
     */
    public String udpConfig(String peerHost, String apiHost, boolean images) {
        String imageHosts = images ? "[\"" + apiHost + "\"]" : "[]";
        return "{\"enabled.api\":true,\"enabled.image\":" + images + ",\"native.crypto\":false,"
                + "\"cipher.public.key\":\"" + publicKeyHex() + "\",\"cipher.renew.period\":3600,"
                + "\"trace.ref.factor\":-1,\"timeout.api\":10000,\"timeout.api.first\":5000,"
                + "\"timeout.image\":10000,\"timeout.image.first\":5000,\"timeout.connection\":30000,"
                + "\"image.hosts\":" + imageHosts + ",\"api.hosts\":[\"" + apiHost + "\"],"
                + "\"hosts\":[{\"host\":\"" + peerHost + "\",\"udp.port\":" + port() + "}],"
                + "\"supported.versions2\":[\"2.6.7\"]}";
    }

    @Override
    public void close() {
        link.close();
        workers.shutdownNow();
    }

    private AsymmetricCipherKeyPair newKeyPair() {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(DOMAIN, random));
        return gen.generateKeyPair();
    }

    private void onMessage(final Ipv4Endpoint from, final short stream, final byte[] message) {
        workers.execute(() -> serve(from, stream, message));
    }

    private void serve(Ipv4Endpoint from, short stream, byte[] message) {
        byte[][] parts = TransportClient.unframe(message, 3);
        if (parts == null) {
            return;
        }
        StringTable trailers = StringTable.parse(parts[0]);
        String ref = trailers.getValue("e");
        KeyReference key = null;
        if (ref != null) {
            byte[] k = keys.get(ref);
            if (k == null) {
                reply(from, stream, null, null, null, "unknown key " + ref);
                return;
            }
            key = new KeyReference.AesKeyReference(ref, k);
        }
        StringTable headers = StringTable.parse(Compressor.decrypt(parts[1], key));
        byte[] body = Compressor.decrypt(parts[2], key);
        String z = headers.getValue("z");
        if (z != null) {
            body = Compressor.decompress(body, CompressionMode.valueOf(z));
        }
        String name = headers.getValue("req.h");
        served.computeIfAbsent(String.valueOf(name), n -> new AtomicInteger()).incrementAndGet();
        String resZ = headers.getValue("res.z");
        CompressionMode mode = resZ == null ? null : CompressionMode.valueOf(resZ);
        try {
            if (TransportClient.KEY_EXCHANGE.equals(name)) {
                reply(from, stream, null, null, keyExchange(StringTable.parse(body)), null);
            } else if ("http-proxy".equals(name)) {
                reply(from, stream, key, mode, httpProxy(body), null);
            } else {
                reply(from, stream, key, null, null, "no handler " + name);
            }
        } catch (Exception e) {
            reply(from, stream, key, null, null, String.valueOf(e));
        }
    }

    private void reply(Ipv4Endpoint to, short stream, KeyReference key, CompressionMode mode, byte[] body, String error) {
        KeyValueWriter trailers = new KeyValueWriter();
        KeyValueWriter headers = new KeyValueWriter();
        if (key != null) {
            trailers.putString("e", key.getRef());
        }
        if (error != null) {
            headers.putString("err", error);
            body = new byte[0];
        } else if (mode != null) {
            headers.putString("z", mode.toString());
        }
        byte[] headers0 = Compressor.encrypt(headers.toBytes(), key);
        byte[] body0 = Compressor.encrypt(Compressor.compress(body, mode), key);
        link.send(to, stream, TransportClient.frame(trailers.toBytes(), headers0, body0), TimeUnit.SECONDS.toNanos(30));
    }

    // ------------------------------ key exchange, server side

    byte[] keyExchange(StringTable request) {
        String m = request.getValue("m");
        KeyValueWriter out = new KeyValueWriter();
        if ("init".equals(m)) {
            ECPublicKeyParameters clientQ = new ECPublicKeyParameters(
                    CURVE.getCurve().decodePoint(request.getBytes("dh_q")), DOMAIN);
            AsymmetricCipherKeyPair pair = newKeyPair();
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(pair.getPrivate());
            byte[] k = new X9IntegerConverter().integerToBytes(agreement.calculateAgreement(clientQ), 32);
            byte[] q = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
            String ref = "aes:" + keySerial.incrementAndGet();
            keys.put(ref, k);
            byte[] hash = sha1(q, k, ref.getBytes(StandardCharsets.UTF_8));
            ECDSASigner signer = new ECDSASigner();
            signer.init(true, (ECPrivateKeyParameters) signingKey.getPrivate());
            BigInteger[] rs = signer.generateSignature(hash);
            out.putString("key_ref", ref).putBytes("dh_q", q)
                    .putBytes("sgn_r", rs[0].toByteArray()).putBytes("sgn_s", rs[1].toByteArray());
        } else if ("renew".equals(m)) {
            byte[] oldKey = keys.get(request.getValue("key_ref"));
            if (oldKey == null) {
                throw new IllegalArgumentException("unknown key_ref");
            }
            byte[] newKey = new byte[32];
            random.nextBytes(newKey);
            String ref = "aes:" + keySerial.incrementAndGet();
            keys.put(ref, newKey);
            out.putString("key_ref", ref)
                    .putBytes("key_enc", ThreadLocalCipher.encrypt(oldKey, newKey, false))
                    .putBytes("hash", sha1(oldKey, newKey, ref.getBytes(StandardCharsets.UTF_8)));
        } else {
            throw new IllegalArgumentException("m=" + m);
        }
        return out.toBytes();
    }

    private static byte[] sha1(byte[]... parts) {
        SHA1Digest d = new SHA1Digest();
        for (byte[] p : parts) {
            d.update(p, 0, p.length);
        }
        byte[] r = new byte[20];
        d.doFinal(r, 0);
        return r;
    }

    // ------------------------------ http-proxy: the request HttpClient writes, carried out

    private byte[] httpProxy(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        byte[] table = new byte[VarInt.readVarInt(in)];
        in.readFully(table);
        StringTable head = StringTable.parse(table);
        byte[] body = new byte[VarInt.readVarInt(in)];
        in.readFully(body);

        URL url = new URL(head.getValue("#SCHEMA") + "://" + head.getValue("#HOST") + head.getValue("#URI"));
        proxied.add(url.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(head.getValue("#METHOD"));
        for (int i = 0; i < head.size(); i++) {
            if (!head.keyAt(i).startsWith("#")) {
                conn.setRequestProperty(head.keyAt(i), head.getValueAt(i));
            }
        }
        if (body.length > 0) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
        }
        int code = conn.getResponseCode();
        byte[] answer;
        try (InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            answer = is == null ? new byte[0] : readAll(is);
        }
        KeyValueWriter headers = new KeyValueWriter();
        headers.putInt("#CODE", code);
        for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
            if (h.getKey() != null && !h.getValue().isEmpty()) {
                headers.putString(h.getKey(), h.getValue().get(0));
            }
        }
        conn.disconnect();
        KeyValueWriter out = new KeyValueWriter();
        VarInt.writeVarInt(headers.size(), out);
        headers.writeTo(out);
        VarInt.writeVarInt(answer.length, out);
        out.write(answer);
        return out.toBytes();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
