/*
 * Checks the transport's AES paths and its key exchange. The padded ThreadLocalCipher form must
 * round-trip any length and agree with Compressor's encrypt and decrypt under an AES key
 * reference. The streaming AesCipher must be able to read its output, and the unpadded form keeps
 * block-sized input the same length. The key exchange test runs a client against a LoopbackPeer:
 * it agrees a first key, renews it using the agreed one, and fails when a different peer answers.
 */
package one.transport.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

import one.transport.c.cipher.AesCipher;
import one.transport.c.cipher.Cipher;
import one.transport.cipher.ThreadLocalCipher;
import one.transport.keyexchange.EcHelper;
import one.transport.keyexchange.KeyExchange;
import one.transport.keyexchange.KeyReference;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.util.Result;

public class CipherAndKeyExchangeTest {

    /**
     * A fixed 32-byte key, filled in the static block below so each run uses the same bytes. Byte
     * i is i*7+1, so byte 3 is 22.
     */
    private static final byte[] KEY = new byte[32];

    static {
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = (byte) (i * 7 + 1);
        }
    }

    @Test
    public void paddedAesRoundTripsEveryLengthAndRejectsBadPadding() throws Exception {
        // The lengths sit around the 16-byte block size: empty, one byte, one short of a block,
        // exactly a block, one over, and several blocks.
        for (int len : new int[] {0, 1, 15, 16, 17, 100}) {
            byte[] plain = new byte[len];
            Arrays.fill(plain, (byte) len);
            byte[] sealed = ThreadLocalCipher.encrypt(KEY, plain, true);
            // Padding always adds at least one byte, so the sealed size is the next multiple of 16
            // above the length. For example, 0 gives 16, 15 gives 16, 16 gives 32, 17 gives 32 and
            // 100 gives 112.
            assertEquals(len / 16 * 16 + 16, sealed.length);
            assertArrayEquals(plain, ThreadLocalCipher.decrypt(KEY, sealed, true));
            assertArrayEquals(plain, Compressor.decrypt(Compressor.encrypt(plain, new KeyReference.AesKeyReference("aes:t", KEY)),
                    new KeyReference.AesKeyReference("aes:t", KEY)));
        }
        // Without padding, a whole number of blocks keeps its size: 32 bytes in, 32 bytes out.
        byte[] block = ThreadLocalCipher.encrypt(KEY, new byte[32], false);
        assertEquals(32, block.length);
        assertArrayEquals(new byte[32], ThreadLocalCipher.decrypt(KEY, block, false));
        byte[] wrongKey = KEY.clone();
        wrongKey[0] ^= 1;
        // Fifteen bytes is not a whole block, so padded decryption returns null rather than
        // throwing.
        assertNull(ThreadLocalCipher.decrypt(KEY, new byte[15], true));
        byte[] other = ThreadLocalCipher.decrypt(wrongKey, ThreadLocalCipher.encrypt(KEY, new byte[5], true), true);
        // A flipped key bit may show up as null or as other bytes; the assertion only requires
        // that the five zero bytes are not recovered.
        assertTrue(other == null || other.length != 5 || !Arrays.equals(other, new byte[5]));

        // The buffer cipher of the c.cipher package reads what the padded factory writes.
        Cipher dec = new AesCipher(KEY, false);
        // The 16-character text is sealed with padding into 32 bytes.
        byte[] sealed = ThreadLocalCipher.encrypt(KEY, "hello, transport".getBytes(), true);
        ByteBuffer out = dec.allocate(64);
        int n = dec.update(ByteBuffer.wrap(sealed), out);
        // Finish writes into the same 64-byte array starting at offset n, so the running total n
        // spans the whole plaintext.
        n += dec.finish(ByteBuffer.wrap(out.array(), n, 64 - n), false);
        assertEquals("hello, transport", new String(out.array(), 0, n));
    }

    @Test
    public void keyExchangeAgreesSignedKeyRenewsAndRejectsOtherSigner() throws Exception {
        LoopbackPeer peer = new LoopbackPeer();
        LoopbackPeer stranger = new LoopbackPeer();
        try {
            // The client is built with the peer's public key, decoded from hex, and later answers
            // are checked against it.
            KeyExchange client = new KeyExchange(EcHelper.decodePointHex(peer.publicKeyHex()));
            KeyExchange.ExchangeStep init = client.startInit();
            KeyValueWriter request = new KeyValueWriter();
            init.writeRequest(request);
            // The request bytes are parsed as a StringTable on the peer side, and the answer is
            // parsed again on the client side, as they would be after the wire.
            Result<KeyReference> agreed = init.readResponse(StringTable.parse(peer.keyExchange(StringTable.parse(request.toBytes()))));
            assertTrue(agreed.isFailure() ? String.valueOf(agreed.getError()) : "", agreed.isSuccess());
            byte[] key = ((KeyReference.AesKeyReference) agreed.get()).getKey();
            assertEquals(32, key.length);

            // Renewal starts from the key just agreed rather than from the peer's public key
            // alone.
            KeyExchange.ExchangeStep renew = client.start(agreed.get());
            request = new KeyValueWriter();
            renew.writeRequest(request);
            Result<KeyReference> renewed = renew.readResponse(StringTable.parse(peer.keyExchange(StringTable.parse(request.toBytes()))));
            assertTrue(renewed.isFailure() ? String.valueOf(renewed.getError()) : "", renewed.isSuccess());
            // Renewal must produce a key with a new reference, not reuse the agreed one.
            assertTrue(!renewed.get().getRef().equals(agreed.get().getRef()));

            KeyExchange.ExchangeStep fooled = client.startInit();
            request = new KeyValueWriter();
            fooled.writeRequest(request);
            // The stranger answers with its own key, not the one the client was built with, so
            // this step must fail.
            assertTrue(fooled.readResponse(StringTable.parse(stranger.keyExchange(StringTable.parse(request.toBytes())))).isFailure());
        } finally {
            peer.close();
            stranger.close();
        }
    }
}
