/*
 * Turns a flat run of length-prefixed fields into a read-only lookup table. parseRange first walks
 * the varint lengths to count the fields and check that they end exactly at the range end; a
 * second pass then decodes each key as a string and records its value's start and length in
 * offsets. The byte array is stored as given, not copied, and values are decoded only when asked
 * for. Lookups scan keys linearly, so with duplicate keys the first one wins. Broken framing or an
 * odd field count yields the shared empty table instead of an exception.
 */
package one.transport.table;

import java.util.Arrays;

import one.transport.util.BigEndianCodec;
import one.transport.util.VarInt;
import one.transport.c.m.f.Utf8Codec;

public class StringTable {
    /**
     * Shared result for empty or malformed input; it has no entries, so every lookup misses and
     * size() is 0.
     */
    private static final StringTable EMPTY = new StringTable(new byte[0], new String[0], new int[0]);

    private final byte[] data;
    private final String[] keys;
    /**
     * Two ints per entry: the value's start at 2i and its length at 2i+1.
     */
    private final int[] offsets;

    private StringTable(byte[] data, String[] keys, int[] offsets) {
        this.data = data;
        this.keys = keys;
        this.offsets = offsets;
    }

    public String getValue(String key) {
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        return getValueAt(index);
    }

    /**
     * index must be below size(); e.g. index 2 reads offsets[4] for the start and offsets[5] for
     * the length.
     */
    public String getValueAt(int index) {
        int pos = index << 1;
        byte[] data = this.data;
        int[] offsets = this.offsets;

        return Utf8Codec.decode(data, offsets[pos], offsets[pos + 1]);
    }

    public int getIntOr(String key, int defaultValue) {
        int index = indexOf(key);
        if (index < 0) {
            return defaultValue;
        }
        int pos = index << 1;
        int[] offsets = this.offsets;
        // Only a value exactly 4 bytes long, as putInt writes, is read as an int; any other
        // length, such as a one-byte putByte value, gives defaultValue.
        if (offsets[pos + 1] == 4) {
            return BigEndianCodec.readInt(data, offsets[pos]);
        }
        return defaultValue;
    }

    public byte[] getBytes(String key) {
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        int pos = index << 1;
        byte[] data = this.data;
        int[] offsets = this.offsets;

        // Returns a copy of the value's range, so changes by the caller do not reach the shared
        // array.
        return Arrays.copyOfRange(data, offsets[pos], offsets[pos] + offsets[pos + 1]);
    }

    private int indexOf(String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return keys.length;
    }

    public String keyAt(int index) {
        return keys[index];
    }

    public static StringTable parse(byte[] bytes) {
        return parseRange(bytes, 0, bytes.length);
    }

    public static StringTable parseRange(byte[] bytes, int offset, int length) {
        // count the length-prefixed fields; keys and values alternate
        int end = offset + length;
        int count = 0;
        int pos = offset;

        try {
            while (pos != end) {
                // A field whose payload runs past the end means the input is truncated.
                if (pos > end) {
                    return EMPTY;
                }
                int len = VarInt.readVarIntFromBytes(bytes, pos);
                // Steps over the prefix and its payload; e.g. a length of 3 with a one-byte prefix
                // advances pos by 4.
                pos += VarInt.sizeOfVarLong(len) + len;
                count++;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
            return EMPTY;
        } catch (IllegalArgumentException ignored) {
            return EMPTY;
        }

        // An odd field count leaves a key without a value, so the whole table is rejected.
        if ((count & 1) > 0) {
            return EMPTY;
        }

        count >>= 1;
        String[] keys = new String[count];
        int[] offsets = new int[count << 1];

        // Second pass over prefixes the first pass already checked; offset is reused as the cursor
        // and moves past one key and one value per entry.
        for (int i = 0; i < count; i++) {
            int keyLen = VarInt.readVarIntFromBytes(bytes, offset);
            int keyStart = offset + VarInt.sizeOfVarLong(keyLen);
            keys[i] = Utf8Codec.decode(bytes, keyStart, keyLen);

            int valueLenPos = keyStart + keyLen;
            int valueLen = VarInt.readVarIntFromBytes(bytes, valueLenPos);
            int valueStart = valueLenPos + VarInt.sizeOfVarLong(valueLen);

            int slot = i << 1;
            // Only the value's position is stored: keys are decoded here, while values stay raw
            // bytes until a getter reads them.
            offsets[slot] = valueStart;
            offsets[slot + 1] = valueLen;

            offset = valueStart + valueLen;
        }

        return new StringTable(bytes, keys, offsets);
    }
}
