/*
 * Signs text and checks signatures with SHA1withRSA, using one RSA key pair whose parts are stored
 * as Base64 strings in parallel arrays indexed by hashVersion. getPrivate and getPublic decode the
 * chosen entries into unsigned big integers and build key objects through the RSA KeyFactory. Sign
 * and VerifySignature rebuild the key on every call, so no key object is cached between calls.
 * Both turn the text into Windows-1252 bytes before hashing, so a signature verifies only when
 * both sides use that encoding and the same hashVersion. No checked exception escapes: Sign
 * returns the exception message and VerifySignature returns false.
 */
package pt.elsif.mobileorders;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.NoSuchPaddingException;

public class RSASign {

    /**
     * Each array holds exactly one entry, so 0 is the only valid hashVersion; any other index
     * throws inside the decode block and the key getters return null.
     */
    String[] m_mod = new String[]{"1trzC4WWwsDiwGFZWkjln/Cx2qPw6Ep58C6sSoenCir6hLL5v954/kP0/8Eo2/DfwnfamRVdye9Tr8DZ7WU3f46UTR0FcR4fVARGaSf1o9PD3jRlhmr/qp3sPFaHKWmQwK9GkEmAMUUyIwCPGahFJnHbiZDXi7khmoX3eacs3y8="};
    String[] m_exponent = new String[]{"AQAB"};
    String[] m_P = new String[]{"/cPk3llwibn1/EQw71E/BteinPr74T+PNIanAJvRT3p/nsUA04ZCj71bWEgBxjtn/QWGBLS81NmOjuZV31re0Q=="};
    String[] m_Q = new String[]{"2L9Vh0uYf2FUIIitnP4iv2daOJ0Nt0dzgdlUdrjeE9bsaT8o3A4iniLOrqB9h+xg8F4eFZNwSIIDem0tQQdd/w=="};
    String[] m_DP = new String[]{"rrF4kQkJTAbUrEFVXqqTtOYlb+PoGfxjXUmFFgouYYR27pm4I+W9VK6Kf4+yiQDEaY6v3/V8ORs75Gv0mbo4wQ=="};
    String[] m_DQ = new String[]{"OTV3S7imTajQ3a11taRWY5LR+3NotWGEmVdVtehhpXbq+3SSQlLwzDB/wRPXTlMT2x3cbvF1h43ZgSzj7vAU3Q=="};
    String[] m_InverseQ = new String[]{"7n+QMKDjK4JpJghwMCoUUQs3SWNrLN0s7Ks45uOgRI3/uUsJC6+1+8xZmULoJKuBL/+CEgzMSAq8njHh1dSyZw=="};
    String[] m_D = new String[]{"0GPq6lj24gyNogSJ0szzkw60opjyF4vs+215hIxQEsee1kh1foi8l/m3zrw98h2OGiN/rY0Qu8TaSZRmix/qE5ENVjbwVeNUWHrf4vWW62gLY0A9VH0bs9ccrOsPHVWj5WqZN8TA9OIFitQxqHIRG1xZogE9i4jRKfgiXAFe1uE="};

    //================================================================================
    // Helpers
    //================================================================================

    private PrivateKey getPrivate(int hashVersion) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
        PrivateKey key = null;
        byte[] mod,exponent,P,Q,DP,DQ,InverseQ,D;
        try{
            mod = Base64.decode(m_mod[hashVersion], Base64.DEFAULT);
            exponent = Base64.decode(m_exponent[hashVersion], Base64.DEFAULT);
            P = Base64.decode(m_P[hashVersion], Base64.DEFAULT);
            Q = Base64.decode(m_Q[hashVersion], Base64.DEFAULT);
            DP = Base64.decode(m_DP[hashVersion], Base64.DEFAULT);
            DQ = Base64.decode(m_DQ[hashVersion], Base64.DEFAULT);
            InverseQ = Base64.decode(m_InverseQ[hashVersion], Base64.DEFAULT);
            D = Base64.decode(m_D[hashVersion], Base64.DEFAULT);
        }catch(Exception e){
            // A malformed Base64 string or an out-of-range hashVersion ends here with a null key
            // rather than an exception.
            return key;
        }
        // Signum 1 reads each byte array as an unsigned big-endian magnitude, so a first byte of
        // 0x80 or above does not make the value negative.
        BigInteger i_mod = new BigInteger(1, mod);
        BigInteger i_exponent = new BigInteger(1, exponent);
        BigInteger i_P = new BigInteger(1, P);
        BigInteger i_Q = new BigInteger(1, Q);
        BigInteger i_DP = new BigInteger(1, DP);
        BigInteger i_DQ = new BigInteger(1, DQ);
        BigInteger i_InverseQ = new BigInteger(1, InverseQ);
        BigInteger i_D = new BigInteger(1, D);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // The spec class fixes this argument order: modulus, public exponent, private exponent, P,
        // Q, DP, DQ, CRT coefficient; swapping any two gives a different or invalid key.
        RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(i_mod,i_exponent,i_D,i_P,i_Q,i_DP,i_DQ,i_InverseQ);
        key = factory.generatePrivate(keySpec);
        return key;
    }

    private PublicKey getPublic(int hashVersion) throws NoSuchAlgorithmException, InvalidKeySpecException{
        PublicKey key = null;
        byte[] mod,exponent;
        try{
            mod = Base64.decode(m_mod[hashVersion], Base64.DEFAULT);
            exponent = Base64.decode(m_exponent[hashVersion], Base64.DEFAULT);
        }catch(Exception e){
            // This uses the same fallback as getPrivate: a decoding failure or a missing index
            // yields null rather than an exception.
            return key;
        }
        BigInteger i_mod = new BigInteger(1, mod);
        BigInteger i_exponent = new BigInteger(1, exponent);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(i_mod,i_exponent);
        key = factory.generatePublic(keySpec);
        return key;
    }

    //=================================================
    // Métodos Públicos
    //=================================================

    public boolean VerifySignature(int hashVersion,String Verify,String Hash){
        boolean ret ;
        ret = false;
        PublicKey key;
        try {
            key = getPublic(hashVersion);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            return ret;
        }

        Signature sign;
        try {
            // The algorithm name must match the one Sign uses, or signatures it produced will not
            // verify.
            sign = Signature.getInstance("SHA1withRSA");

            sign.initVerify(key);
            try {
                sign.update(Verify.getBytes("Windows-1252"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            return ret;
        }

        try {
            // Hash is the Base64 text that Sign returns. verify gives false on a mismatch, and a
            // SignatureException from malformed signature bytes is swallowed, so ret stays false.
            ret = sign.verify(Base64.decode(Hash, Base64.NO_WRAP));
        } catch (SignatureException e) {

        }
        return ret;
    }

    /**
     * Returns the Base64 signature, or the exception message on failure, in the same String, so
     * callers can tell the two apart only by their content.
     */
    public String Sign(int hashVersion,String ToSign){
        String ret;
        PrivateKey priv;
        try {
            priv = getPrivate(hashVersion);
        } catch (NoSuchAlgorithmException e1) {
            ret = e1.getMessage();
            return ret;
        } catch (NoSuchPaddingException e1) {
            ret = e1.getMessage();
            return ret;
        } catch (InvalidKeySpecException e1) {
            ret = e1.getMessage();
            return ret;
        }

        Signature sign;
        try {
            sign = Signature.getInstance("SHA1withRSA");
        } catch (NoSuchAlgorithmException e) {
            ret = e.getMessage();
            return ret;
        }
        try {
            sign.initSign(priv);
        } catch (InvalidKeyException e) {
            ret = e.getMessage();
            return ret;
        }
        try {
            try {
                sign.update(ToSign.getBytes("Windows-1252"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (SignatureException e) {
            ret = e.getMessage();
            return ret;
        }
        try {
            // NO_WRAP keeps the result on one line, matching the flag VerifySignature uses when
            // decoding.
            ret = Base64.encodeToString(sign.sign(), Base64.NO_WRAP);
        } catch (SignatureException e) {
            ret = e.getMessage();
        }

        return ret;
    }
}
