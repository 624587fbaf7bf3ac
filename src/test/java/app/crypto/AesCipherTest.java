/*
 * Runs AesCipher under Robolectric with a fixed key. It checks that a string survives an
 * encrypt-then-decrypt round trip and that decrypting under a different key fails.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AesCipherTest {
    private final AesCipher cipher = new AesCipher(RuntimeEnvironment.getApplication());
    // The config asset key of company 47: reversed "com.sm3.datalibrary47", 21 chars, padded to 24.
    private static final String KEY = "74yrarbilatad.3ms.moc";

    @Test
    public void encryptThenDecryptGivesTheText() {
        String enc = cipher.encrypt(KEY, "47|1893456000000|1");
        // The ciphertext must differ from the input, so an encrypt that returns its input fails
        // here.
        assertNotEquals("47|1893456000000|1", enc);
        assertEquals("47|1893456000000|1", cipher.decrypt(KEY, enc));
    }

    @Test
    public void decryptWithAnotherKeyGivesNull() {
        String enc = cipher.encrypt(KEY, "47|1893456000000|1");
        // Decrypting with a different key returns null instead of throwing.
        assertNull(cipher.decrypt("sampleUTBA", enc));
    }
}
