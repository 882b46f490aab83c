/*
 * Runs the client side of a key exchange in two modes, each as a step object: writeRequest fills a
 * request and readResponse turns the reply into a Result. The init mode sends a fresh EC public
 * point and derives an ECDH secret from the reply's point. It hashes the point, the secret and the
 * reference with SHA-1 and, when a verify key was given, checks an ECDSA signature over that hash.
 * The renew mode sends the current reference, decrypts the new 32-byte key with the old key and
 * accepts it only if the reply's hash matches. Both modes yield an AesKeyReference.
 */
package one.transport.keyexchange;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import one.transport.cipher.ThreadLocalCipher;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.util.Result;
import one.transport.c.m.f.Utf8Codec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

public class KeyExchange {
    public interface ExchangeStep {
        void writeRequest(KeyValueWriter writer);
        Result<KeyReference> readResponse(StringTable response);
    }

    /**
     * A single generator, agreement and digest are shared by every step this instance creates, so
     * its steps must not run concurrently.
     */
    private final org.bouncycastle.crypto.generators.ECKeyPairGenerator keyPairGen = EcHelper.newKeyPairGenerator(new SecureRandom());
    private final org.bouncycastle.crypto.agreement.ECDHBasicAgreement agreement = new org.bouncycastle.crypto.agreement.ECDHBasicAgreement();
    private final org.bouncycastle.crypto.digests.SHA1Digest digest = new org.bouncycastle.crypto.digests.SHA1Digest();
    /**
     * Null when no verify key is given; init responses are then accepted unsigned.
     */
    private final org.bouncycastle.crypto.signers.ECDSASigner signer;

    public KeyExchange(ECPublicKeyParameters verifyKey) {
        if (verifyKey != null) {
            signer = new org.bouncycastle.crypto.signers.ECDSASigner();
            signer.init(false, verifyKey);
        } else {
            signer = null;
        }
    }

    public ExchangeStep startInit() {
        return new InitStep();
    }

    /**
     * A null reference falls back to a fresh init exchange.
     */
    public ExchangeStep start(KeyReference keyRef) {
        if (keyRef == null) {
            return startInit();
        }

        return new RenewStep(keyRef);
    }

    private class InitStep implements ExchangeStep {
        /**
         * Set by writeRequest and needed by readResponse, so writeRequest must run first.
         */
        private CipherParameters privateKey;

        @Override
        public void writeRequest(KeyValueWriter writer) {
            // A new ephemeral key pair is made for every request written.
            org.bouncycastle.crypto.AsymmetricCipherKeyPair keyPair = keyPairGen.generateKeyPair();
            privateKey = keyPair.getPrivate();
            byte[] publicKeyData = EcHelper.encodePoint(keyPair);

            writer.putString("m", "init");
            writer.putBytes("dh_q", publicKeyData);
        }

        @Override
        public Result<KeyReference> readResponse(StringTable response) {
            try {
                String ref = response.getValue("key_ref");
                if (ref == null) {
                    throw new IllegalArgumentException("No key-ref provided");
                }

                byte[] pubKeyData = response.getBytes("dh_q");
                ECPublicKeyParameters pubKey = EcHelper.decodePoint(pubKeyData);

                agreement.init(privateKey);

                // The raw 32-byte ECDH secret becomes the AES key. In the hash below, a reference
                // starting with "aes:" enters as UTF-8 text and any other reference is
                // hex-decoded.
                byte[] K = EcHelper.agree(agreement, pubKey);

                // Hash over the peer's public point, the shared secret and the key reference
                byte[] hashActual = EcHelper.digestParts(digest,
                        pubKeyData, K,
                        ref.startsWith("aes:") ? Utf8Codec.encodeAll(ref) : org.bouncycastle.util.encoders.Hex.decode(ref)
                );

                // Stays true, so the key is accepted, when no verify key was configured.
                boolean verified = true;
                if (signer != null) {
                    byte[] sr = response.getBytes("sgn_r");
                    byte[] ss = response.getBytes("sgn_s");

                    if (sr == null || ss == null) {
                        throw new IllegalArgumentException("No signature provided");
                    }

                    // r and s are read as signed big-endian integers.
                    verified = signer.verifySignature(hashActual, new BigInteger(sr), new BigInteger(ss));
                }

                if (!verified) {
                    throw new IllegalArgumentException("Can't verify received key");
                }

                return Result.success(new KeyReference.AesKeyReference(ref, K));
            } catch (Exception e) {
                return Result.failure(e);
            }
        }
    }

    private class RenewStep implements ExchangeStep {
        private KeyReference keyReference;

        public RenewStep(KeyReference keyReference) {
            this.keyReference = keyReference;
        }

        @Override
        public void writeRequest(KeyValueWriter writer) {
            writer.putString("m", "renew");
            writer.putString("key_ref", keyReference.getRef());
        }

        @Override
        public Result<KeyReference> readResponse(StringTable response) {
            try {
                String ref = response.getValue("key_ref");
                if (ref == null) {
                    throw new IllegalArgumentException("No key-ref provided");
                }

                byte[] encryptedKey = response.getBytes("key_enc");
                // The encrypted new key must be exactly 32 bytes.
                if (encryptedKey == null || encryptedKey.length != 32) {
                    throw new IllegalArgumentException("No key-enc provided");
                }

                byte[] hash = response.getBytes("hash");
                if (hash == null) {
                    throw new IllegalArgumentException("No hash passed");
                }

                // Renewal works only from an AesKeyReference. Any other type throws
                // ClassCastException, which is caught below and returned as a failure.
                byte[] oldKey = ((KeyReference.AesKeyReference) keyReference).getKey();
                byte[] newKey = ThreadLocalCipher.decrypt(oldKey, encryptedKey, false);

                // The expected hash is SHA-1 over the old key, the new key and the new reference
                // as UTF-8. Unlike the init step, the reference is never hex-decoded here.
                if (!Arrays.equals(hash,
                        EcHelper.digestParts(digest, oldKey, newKey, Utf8Codec.encodeAll(ref)))) {
                    throw new IllegalArgumentException("Hash verification");
                }

                return Result.success(new KeyReference.AesKeyReference(ref, newKey));
            } catch (Exception e) {
                return Result.failure(e);
            }
        }
    }
}
