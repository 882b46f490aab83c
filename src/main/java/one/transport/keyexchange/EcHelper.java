package one.transport.keyexchange;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.b.a.a.h_2;
import org.b.b.g.f_2;
import org.b.c.a.d_2;

public class EcHelper {
    /**
     * Every key pair, point decode and agreement in this package uses this one curve and its
     * domain.
     */
    static final org.b.a.a.c_2 curve = org.b.a.a.a_2.a("prime256v1");
    static final d_2 domain = curve.a();
    static final org.b.b.g.b_2 domainParams = new org.b.b.g.b_2(domain, curve.b(), curve.c(), curve.d());

    private static final h_2 bigIntCodec = new h_2();

    static org.b.b.d.a_2 newKeyPairGenerator(SecureRandom random) {
        org.b.b.d.a_2 keyPairGen = new org.b.b.d.a_2();
        keyPairGen.a(new org.b.b.g.c_2(domainParams, random));
        return keyPairGen;
    }

    static f_2 decodePoint(byte[] q) {
        return new f_2(domain.a(q), domainParams);
    }

    public static f_2 decodePointHex(String hex) {
        return decodePoint(org.b.d.a.a_2.a(hex));
    }

    static byte[] encodePoint(org.b.b.a_2 keyPair) {
        return ((f_2) keyPair.a())
                .b().q();
    }

    static byte[] agree(org.b.b.a.a_2 agreement, f_2 pointQ) {
        BigInteger K = agreement.b(pointQ);
        // 32 bytes matches the 256-bit coordinate size of prime256v1.
        return bigIntCodec.a(K, 32);
    }

    static byte[] digestParts(org.b.b.b.c_2 digest, byte[]... parts) {
        // Parts are fed in order with no length prefix or separator. Both sides must hash the same
        // parts in the same order.
        for (byte[] part : parts) {
            digest.a(part, 0, part.length);
        }

        // 20-byte digest output
        byte[] result = new byte[20];

        digest.b(result, 0);

        return result;
    }
}
