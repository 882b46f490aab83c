/*
 * Builds a key/value table on top of ChunkedDataOutput, where each entry is the key written by
 * Utf8Codec.encodeAllTo followed by a length-framed value. putBytes and putString skip null values
 * entirely, so the key is absent rather than empty. The fixed-size puts write a single length byte
 * of 1, 4 or 8 before the value, which StringTable reads as an ordinary varint length. build
 * returns the bytes for StringTable.parse, which pairs fields in order, so every key must be
 * followed by exactly one value. IOException from the stream is rethrown unchecked.
 */
package one.transport.table;

import java.io.IOException;

import one.transport.util.ChunkedDataOutput;
import one.transport.util.VarInt;
import one.transport.c.m.f.Utf8Codec;

public class KeyValueWriter extends ChunkedDataOutput {
    /**
     * Appends every entry of other after this writer's entries.
     */
    /**
     * The entries written so far, in the layout StringTable.parse reads.
     */
    public byte[] build() {
        return toBytes();
    }

    public KeyValueWriter putAll(KeyValueWriter other) {
        // The other writer's bytes are appended as they stand, so duplicate keys are kept, and
        // StringTable lookups return the first one.
        other.writeTo(this);
        return this;
    }

    public KeyValueWriter putBytes(String key, byte[] value) {
        if (value != null) {
            try {
                Utf8Codec.encodeAllTo(key, this);
                // The varint length lets StringTable skip and slice the raw value; an empty array
                // writes length 0 and no payload.
                VarInt.writeVarInt(value.length, this);
                write(value);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    public KeyValueWriter putString(String key, String value) {
        if (value != null) {
            try {
                Utf8Codec.encodeAllTo(key, this);
                // The value goes through the same encoder as the key, so StringTable.getValue can
                // decode it with Utf8Codec the same way it decodes keys.
                Utf8Codec.encodeAllTo(value, this);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    public KeyValueWriter putBoolean(String key, boolean value) {
        try {
            Utf8Codec.encodeAllTo(key, this);
            // A literal length byte of 1 also reads as varint 1, so the boolean byte that follows
            // is one field.
            write(1);
            writeBoolean(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public KeyValueWriter putByte(String key, byte value) {
        try {
            Utf8Codec.encodeAllTo(key, this);
            write(1);
            writeByte(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public KeyValueWriter putInt(String key, int value) {
        try {
            Utf8Codec.encodeAllTo(key, this);
            // Length 4 is what StringTable.getIntOr checks for before reading the value as an int.
            write(4);
            writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public KeyValueWriter putLong(String key, long value) {
        try {
            Utf8Codec.encodeAllTo(key, this);
            // Length 8 precedes the eight value bytes, which getBytes returns as stored.
            write(8);
            writeLong(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }
}
