/*
 * Holds a reference string, optionally with an AES key in the subclass, and serializes it to
 * key-value bytes under "ref" and "key.aes".
 */
package one.transport.keyexchange;

import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;

public class KeyReference {
    private final String ref;

    public KeyReference(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    /**
     * Subclasses extend this to add their own fields after the reference.
     */
    protected void writeTo(KeyValueWriter writer) {
        writer.putString("ref", ref);
    }

    public static byte[] toBytes(KeyReference keyRef) {
        KeyValueWriter writer = new KeyValueWriter();
        keyRef.writeTo(writer);
        return writer.toByteArray();
    }

    /**
     * Only AES references round-trip: a plain KeyReference, written without key.aes, reads back as
     * null.
     */
    public static KeyReference fromBytes(byte[] data) {
        StringTable table = StringTable.parse(data);
        String ref = table.getValue("ref");
        if (ref == null) {
            return null;
        }

        byte[] key = table.getBytes("key.aes");
        if (key == null) {
            return null;
        }

        return new AesKeyReference(ref, key);
    }

    public static class AesKeyReference extends KeyReference {
        private final byte[] key;

        public AesKeyReference(String ref, byte[] key) {
            super(ref);
            // The key array is stored as passed, not copied, so later changes by the caller show
            // through.
            this.key = key;
        }

        public byte[] getKey() {
            return key;
        }

        @Override
        protected void writeTo(KeyValueWriter writer) {
            super.writeTo(writer);
            writer.putBytes("key.aes", key);
        }
    }
}
