/*
 * Wraps a key-value Storage with namespaced keys and integrity checks. Each Scope2 joins its
 * namespace and the key with a dot, so scope "net" and key "id" use "net.id". Values are saved in
 * a record next to their MD5 digest. A load returns null when the record is absent, lacks a field
 * or no longer matches its digest, and storage exceptions are swallowed both ways.
 */
package one.transport.core;

import java.util.Arrays;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.c.m.f.Utf8Codec;

final class ScopedStorage {

    private final Storage store;

    public ScopedStorage(Storage store) {
        this.store = store;
    }

    public Scope2 scope(String ns) {
        return new Scope2(ns);
    }

    /**
     * Computes MD5 with Bouncy Castle, so the result is 16 bytes.
     */
    private static byte[] computeDigest(byte[] data) {
        org.bouncycastle.crypto.digests.MD5Digest md5 = new org.bouncycastle.crypto.digests.MD5Digest();
        md5.update(data, 0, data.length);
        byte[] digest = new byte[md5.getDigestSize()];
        md5.doFinal(digest, 0);
        return digest;
    }

    public class Scope2 {

        private final String prefix;

        private Scope2(String prefix) {
            this.prefix = prefix;

        }

        /**
         * Returns null on a missing key, a store exception, a missing val or val.md5 field, or a
         * digest mismatch.
         */
        public byte[] loadBytes(String key) {

            byte[] bytes;

            try {
                bytes = store.load(prefix + "." + key);
                if (bytes == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

            StringTable record = StringTable.parse(bytes);
            byte[] data = record.getBytes("val");
            byte[] digest = record.getBytes("val.md5");

            // stored values are only returned when their digest still matches
            if (data != null && digest != null) {
                if (Arrays.equals(digest, computeDigest(data))) {
                    return data;
                }
            }

            return null;
        }

        public String loadString(String key) {
            byte[] data = loadBytes(key);
            return data != null ? Utf8Codec.decodeAll(data) : null;
        }

        public void storeBytes(String key, byte[] bytes) {
            // A null value skips the record and passes null straight to store.save, and save
            // errors are ignored.
            if (bytes != null) {
                KeyValueWriter record = new KeyValueWriter();
                record.putBytes("val", bytes);
                record.putBytes("val.md5", computeDigest(bytes));
                bytes = record.toBytes();
            }
            try {
                store.save(prefix + "." + key, bytes);
            } catch (Exception e) {
            }
        }

        /**
         * Encodes as UTF-8, and a null string stays null through storeBytes.
         */
        public void storeString(String key, String data) {
            byte[] bytes = null;

            if (data != null) {
                bytes = Utf8Codec.encodeAll(data);
            }

            storeBytes(key, bytes);
        }

    }
}
