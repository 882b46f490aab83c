/*
 * Wraps Bouncy Castle primitives on the prime256v1 curve for the key exchange. It generates key
 * pairs, decodes public points from raw or hex bytes and encodes a generated public key
 * uncompressed. It also computes an ECDH secret as a fixed-width byte string and hashes several
 * byte arrays together with SHA-1.
 */
package one.transport.keyexchange;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;

public class EcHelper {
    static final org.bouncycastle.asn1.x9.X9ECParameters curve = org.bouncycastle.asn1.x9.X962NamedCurves.getByName("prime256v1");
    static final ECCurve domain = curve.getCurve();
    /**
     * Domain parameters built from the named curve's generator, order and cofactor, shared by key
     * generation and point decoding.
     */
    static final org.bouncycastle.crypto.params.ECDomainParameters domainParams = new org.bouncycastle.crypto.params.ECDomainParameters(domain, curve.getG(), curve.getN(), curve.getH());

    private static final X9IntegerConverter bigIntCodec = new X9IntegerConverter();

    static org.bouncycastle.crypto.generators.ECKeyPairGenerator newKeyPairGenerator(SecureRandom random) {
        org.bouncycastle.crypto.generators.ECKeyPairGenerator keyPairGen = new org.bouncycastle.crypto.generators.ECKeyPairGenerator();
        keyPairGen.init(new org.bouncycastle.crypto.params.ECKeyGenerationParameters(domainParams, random));
        return keyPairGen;
    }

    static ECPublicKeyParameters decodePoint(byte[] q) {
        return new ECPublicKeyParameters(domain.decodePoint(q), domainParams);
    }

    public static ECPublicKeyParameters decodePointHex(String hex) {
        return decodePoint(org.bouncycastle.util.encoders.Hex.decode(hex));
    }

    static byte[] encodePoint(org.bouncycastle.crypto.AsymmetricCipherKeyPair keyPair) {
        // Uncompressed encoding: a 0x04 prefix followed by X and Y, which is 65 bytes for this
        // curve.
        return ((ECPublicKeyParameters) keyPair.getPublic())
                .getQ().getEncoded(false);
    }

    static byte[] agree(org.bouncycastle.crypto.agreement.ECDHBasicAgreement agreement, ECPublicKeyParameters pointQ) {
        BigInteger K = agreement.calculateAgreement(pointQ);
        // Left-pads the shared integer to 32 bytes, so a secret with leading zero bytes still
        // yields a fixed-length key.
        return bigIntCodec.integerToBytes(K, 32);
    }

    static byte[] digestParts(org.bouncycastle.crypto.digests.SHA1Digest digest, byte[]... parts) {
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }

        // 20-byte digest output
        byte[] result = new byte[20];

        // doFinal also resets the digest, so the caller's instance can be reused. Calls that share
        // one instance must not overlap.
        digest.doFinal(result, 0);

        return result;
    }
}
