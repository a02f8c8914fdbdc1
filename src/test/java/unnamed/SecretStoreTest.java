/*
 * Checks SecretStore, which keeps a WMID, auth key and salt in the app's preferences, gives a
 * signature, and encrypts codes per package. Each test starts from cleared preferences. The static
 * save writes through the application, and a new SecretStore built on the same preferences shows
 * what was stored. The last test decrypts the stored auth key with the JDK's own AES/CBC cipher,
 * so it pins the exact storage format.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SecretStoreTest {

    /**
     * Fifteen characters: with the nine-character suffix the last test appends, this makes a
     * 24-byte AES-192 key.
     */
    static final String WMID = "123456789012345";
    static final String AUKEY = "A1b2C3d4E5f6G7h8I9j0K1l2M3n4O5p6";
    static final String SALT = "s9T8u7V6w5X4y3Z2a1B0c9D8e7F6g5H4";

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;

    @Before
    public void clearPreferences() {
        // commit writes at once, unlike apply, so every test starts unregistered whatever ran
        // before.
        preferences = PreferencesProvider.getPreferences(app);
        preferences.edit().clear().commit();
    }

    @Test
    public void savedKeysLoadAgainWithSignature() {
        // A fresh instance is built after each change to observe the stored state.
        assertFalse(new SecretStore(preferences).isRegistered());
        assertTrue(SecretStore.save(app, WMID, AUKEY, SALT));

        SecretStore secrets = new SecretStore(preferences);
        assertTrue(secrets.isRegistered());
        assertEquals(WMID, secrets.wmId);
        assertEquals(AUKEY, secrets.authKey);
        assertEquals(SALT, secrets.salt);
        assertNotNull(secrets.getSignature());

        // clearStored removes the saved keys, so a new store reads as unregistered again.
        SecretStore.clearStored(app);
        assertFalse(new SecretStore(preferences).isRegistered());
    }

    @Test
    public void wmidOfNoAesKeyLengthIsNotSaved() {
        // Eight characters plus the nine-character suffix give 17 bytes, not an AES key size of
        // 16, 24 or 32, so save returns false and stores nothing.
        assertFalse(SecretStore.save(app, "12345678", AUKEY, SALT));
        assertFalse(new SecretStore(preferences).isRegistered());
    }

    @Test
    public void codeDecryptsOnlyForItsPackage() {
        SecretStore.save(app, WMID, AUKEY, SALT);
        SecretStore secrets = new SecretStore(preferences);

        // Thirty-two hex digits are one 16-byte AES block: the 7 bytes of CODE-42 plus padding.
        String stored = secrets.encrypt("com.example.game", "CODE-42");
        assertTrue(stored.matches("[0-9a-f]{32}"));
        assertEquals("CODE-42", secrets.decrypt("com.example.game", stored));
        // The package name takes part in the encryption, so decrypting with another package yields
        // something other than the code.
        assertNotEquals("CODE-42", secrets.decrypt("com.example.other", stored));
    }

    @Test
    public void storedKeyIsStandardAesCbcPkcs7() throws Exception {
        SecretStore.save(app, WMID, AUKEY, SALT);

        // This IV and the key below restate what the store uses, so changing either in SecretStore
        // breaks this test.
        byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0x16, 0x22, 0x2E, 0x3A, 0x50, 0x56, 0x41, 0x2B};
        // Java's PKCS5Padding name gives PKCS#7 padding for 16-byte AES blocks, which is what the
        // test name refers to.
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec((WMID + "cY1n4VqXd").getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(iv));
        // The auth key is stored as hex text under this preference name and is upper-cased before
        // Hex.decode.
        byte[] plain = jdk.doFinal(Hex.decode(preferences.getString("bTe9BvEc7", null).toUpperCase()));
        assertEquals(AUKEY, new String(plain, StandardCharsets.US_ASCII));
    }
}
