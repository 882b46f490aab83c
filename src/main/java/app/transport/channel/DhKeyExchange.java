/*
 * Carries out a Diffie-Hellman key agreement over one fixed group. The constructor generates a
 * local key pair, whose public value goes to the peer through getPublicKeyBytes.
 * computeSharedSecret then combines the peer's public value with the local private key, and
 * afterwards getSharedSecret returns the result.
 */
package app.transport.channel;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DhKeyExchange {
    /**
     * Both sides must use this modulus and generator; they are passed again when the peer's key is
     * rebuilt.
     */
    private static final BigInteger dhPrime = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
                    + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
                    + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
                    + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
                    + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
                    + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
                    + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
                    + "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
            16);
    private static final BigInteger dhGenerator = new BigInteger("2");

    private byte[] sharedSecret;
    private byte[] peerPublicKey;
    private final KeyPair keyPair;

    DhKeyExchange() {
        // A new key pair is generated for each instance, and checked exceptions are rethrown
        // unchecked.
        try {
            KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
            dh.initialize(new DHParameterSpec(dhPrime, dhGenerator));
            keyPair = dh.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void computeSharedSecret(byte[] peerPublicKey) {
        // The peer key is stored even if agreement fails, in which case the secret stays as
        // before, null if never computed.
        this.peerPublicKey = peerPublicKey;
        final KeyAgreement agreement;

        try {
            agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(
                    new BigInteger(1, peerPublicKey),
                    dhPrime,
                    dhGenerator
            );
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(publicKeySpec), true);
            sharedSecret = agreement.generateSecret();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public byte[] getPublicKeyBytes() {
        BigInteger publicKey = ((DHPublicKey) keyPair.getPublic()).getY();
        // toByteArray may add a leading zero byte, which the unsigned parse on the peer side
        // accepts.
        return publicKey.toByteArray();
    }

    public byte[] getSharedSecret() {
        return sharedSecret;
    }

    public byte[] getPeerPublicKey() {
        return peerPublicKey;
    }
}
