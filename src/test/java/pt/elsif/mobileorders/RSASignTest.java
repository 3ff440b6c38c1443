package pt.elsif.mobileorders;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A signature made with the built-in key verifies; a changed text or signature does not. */
@RunWith(RobolectricTestRunner.class)
public class RSASignTest {

    @Test
    public void signatureVerifiesOnlyForTheSignedText() {
        RSASign rsa = new RSASign();
        String text = "2025-03-01;FAT 2025/17;Cafe Central;123.45€";
        String sig = rsa.Sign(0, text);
        assertTrue(rsa.VerifySignature(0, text, sig));
        assertFalse(rsa.VerifySignature(0, text.replace("123.45", "123.46"), sig));
        assertFalse(rsa.VerifySignature(0, text, new RSASign().Sign(0, text + " ")));
    }
}
