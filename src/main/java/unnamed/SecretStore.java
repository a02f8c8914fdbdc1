/*
 * Holds the registration credentials (wmId, auth key and salt) and the encryption around them.
 * save encrypts the auth key and salt with AesEngine in CbcModeCipher, under a key derived from
 * wmId. It stores them hex-encoded in shared preferences next to the plain wmId. The constructors
 * call load, which reverses this and fills the public fields. encrypt and decrypt protect
 * per-package values under a key built from the package name and the loaded auth key, so they need
 * a loaded store. getSignature builds and caches a string from pieces of all three credentials.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class SecretStore {

    private final SharedPreferences preferences;

    /**
     * wmId is assigned last in load, only after both other values decrypted, so isRegistered
     * implies authKey and salt are set. A failure on salt leaves authKey filled while wmId stays
     * null.
     */
    public String wmId;
    public String authKey;
    public String salt;

    /**
     * Computed on first use and never cleared.
     */
    private String cachedSignature;

    /**
     * primaryIv serves the stored credentials; secondaryIv serves per-package values.
     */
    private static final byte[] primaryIv = new byte[] {0x16,0x22,0x2E,0x3A,0x50,0x56,0x41,0x2B};
    private static final byte[] secondaryIv = new byte[]{0x0C,0x36,0x31,0x36,0x6D,0x60,0x40,0x30};

    /**
     * Epoch millis, used as the request number.
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public SecretStore(Context context) {
        preferences = PreferencesProvider.getPreferences(context);
        load();
    }

    public SecretStore(SharedPreferences preferences) {
        this.preferences = preferences;
        load();
    }

    /**
     * Takes up to ten characters of the name, ending just before its last character. It then adds
     * auth key characters from index 3 up to 27 minus that count, so the key is always 24
     * characters. A 20-char name gives 10 plus 14. The result is reversed, then '-' becomes '^'
     * and '.' becomes '$'. An empty name, or an auth key that is null or too short, throws, and
     * the caller catches it.
     */
    private String transformKey(String value) {
        if (value == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(24);
        // берём кусочек имени пакета
        final int end = value.length() - 1;
        final int start = end - 10 < 0 ? 0 : end - 10;
        sb.append(value, start, end);

        // добавляем символы из aukey
        final int suffixStart = 3;
        final int suffixEnd = 27 - sb.length();
        sb.append(authKey, suffixStart, suffixEnd);

        // переворачиваем строку и заменяем нежелательные символы...
        sb.reverse();
        return sb.toString().replace('-', '^').replace('.', '$');
    }

    /**
     * Drops trailing bytes below a space, such as the zero fill left when output arrays are sized
     * to the ciphertext: "abc" followed by 13 zero bytes gives "abc". The first byte is always
     * kept.
     */
    private static String bytesToText(byte[] bytes) {
        int last = bytes.length - 1;
        while (last > 0 && bytes[last] < ' ') {
            last--;
        }
        return new String(bytes, 0, last + 1);
    }

    /**
     * The key is wmId followed by a fixed reversed string, so its byte length varies with wmId.
     */
    private static String deriveKey(String wmId) {
        StringBuilder sb = new StringBuilder(21);
        sb.append("dXqV4n1Yc");
        sb.reverse();
        sb.insert(0, wmId);
        return sb.toString();
    }

    /**
     * An absent or empty wmId leaves every field null. One cipher instance decrypts both values in
     * turn.
     */
    private void load() {
        String wmIdValue = preferences.getString("dXqV4n1Yc", null);
        if (TextUtils.isEmpty(wmIdValue)) {
            return;
        }

        String authKeyValue = preferences.getString("bTe9BvEc7", null);
        String saltValue = preferences.getString("RxS3yHnW1", null);
        try {
            String key = deriveKey(wmIdValue);

            AesEngine aesEngine = new AesEngine();
            CbcModeCipher cbcCipher = new CbcModeCipher(aesEngine);
            PaddedBufferedCipher cipher = new PaddedBufferedCipher(cbcCipher);
            cipher.init(false, new ParametersWithIv(
                    new KeyBytes(key.getBytes()),
                    primaryIv));

            byte[] data = Hex.decode(authKeyValue);
            // Decryption does not grow the data, so the array matches the ciphertext length. The
            // zero bytes left where the padding was are trimmed by bytesToText.
            byte[] authKeyBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(authKeyBytes, cipher.processBytes(data, 0, data.length, authKeyBytes, 0));
            authKey = bytesToText(authKeyBytes);

            data = Hex.decode(saltValue);
            byte[] saltBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(saltBytes, cipher.processBytes(data, 0, data.length, saltBytes, 0));
            salt = bytesToText(saltBytes);

        } catch (Throwable ignore) {
           // Anything thrown while decoding or decrypting leaves wmId null, so the store counts as
           // not registered.
           return;
        }

        wmId = wmIdValue;
    }

    public boolean isRegistered() {
        return !TextUtils.isEmpty(wmId);
    }

    /**
     * Layout: the reversed salt characters 8 to 15, wmId characters 2 to 5, '~', the ten auth key
     * characters before its last, 'P', the eight salt characters before its last, then every '-'
     * becomes '#'. That makes 32 characters. It needs a salt of at least 16, a wmId of at least 6
     * and an auth key of at least 11 characters, or substring bounds throw. It stays null while
     * not registered.
     */
    public String getSignature() {
        if (cachedSignature == null && isRegistered()) {
            StringBuilder sb = new StringBuilder(32);
            sb.append(this.salt, 8, 16);
            sb.reverse();
            sb.append(this.wmId, 2, 6);
            sb.append('~');
            sb.append(this.authKey, this.authKey.length() - 11, this.authKey.length() - 1);
            sb.append('P');
            sb.append(this.salt, this.salt.length() - 9, this.salt.length() - 1);
            cachedSignature = sb.toString().replace('-', '#');
        }
        return cachedSignature;
    }

    /**
     * Returns the ciphertext as hex text, or "" on any failure, for instance when no auth key is
     * loaded.
     */
    public String encrypt(String pkgName, String value) {

        try {
            String key = transformKey(pkgName);

            AesEngine aesEngine = new AesEngine();
            CbcModeCipher cbcCipher = new CbcModeCipher(aesEngine);
            PaddedBufferedCipher cipher = new PaddedBufferedCipher(cbcCipher);
            cipher.init(true, new ParametersWithIv(
                    new KeyBytes(key.getBytes()),
                    secondaryIv));

            byte[] data = value.getBytes();
            // Encryption adds padding: n bytes grow to the next multiple of the block size above
            // n.
            byte[] encryptedValueBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(encryptedValueBytes, cipher.processBytes(data, 0, data.length, encryptedValueBytes, 0));

            return new String(Hex.encode(encryptedValueBytes));

        } catch (Throwable ignore) {
        }

        return "";
    }

    /**
     * Reverses encrypt with the same package key and secondaryIv. On failure it prints the error
     * to stderr and returns "".
     */
    public String decrypt(String pkgName, String value) {

        try {
            String key = transformKey(pkgName);

            AesEngine aesEngine = new AesEngine();
            CbcModeCipher cbcCipher = new CbcModeCipher(aesEngine);
            PaddedBufferedCipher cipher = new PaddedBufferedCipher(cbcCipher);
            cipher.init(false, new ParametersWithIv(
                    new KeyBytes(key.getBytes()),
                    secondaryIv));

            byte[] data = Hex.decode(value);
            byte[] decryptedValueBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(decryptedValueBytes, cipher.processBytes(data, 0, data.length, decryptedValueBytes, 0));
            return bytesToText(decryptedValueBytes);

        } catch (Throwable ignore) {
            System.err.print(ignore);
        }

        return "";
    }

    /**
     * Removes the three stored entries. A SecretStore that is already loaded keeps its fields.
     */
    public static void clearStored(Context context) {
        PreferencesProvider.getPreferences(context).edit()
                .remove("dXqV4n1Yc")
                .remove("bTe9BvEc7")
                .remove("RxS3yHnW1")
                .apply();
    }

    /**
     * All three values must be non-empty. Nothing is written unless both encryptions succeed.
     * apply updates the in-memory preferences at once and writes to disk later.
     */
    public static boolean save(Context context, String wmId, String authKey, String salt) {
        if (TextUtils.isEmpty(wmId) ||
                TextUtils.isEmpty(authKey) ||
                TextUtils.isEmpty(salt)) {
            return false;
        }

        String authKeyValue;
        String saltValue;
        try {
            String key = deriveKey(wmId);

            AesEngine aesEngine = new AesEngine();
            CbcModeCipher cbcCipher = new CbcModeCipher(aesEngine);
            PaddedBufferedCipher cipher = new PaddedBufferedCipher(cbcCipher);
            cipher.init(true, new ParametersWithIv(
                    new KeyBytes(key.getBytes()),
                    primaryIv));

            byte[] data = authKey.getBytes();
            byte[] encryptedAuthKeyBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(encryptedAuthKeyBytes, cipher.processBytes(data, 0, data.length, encryptedAuthKeyBytes, 0));
            authKeyValue = new String(Hex.encode(encryptedAuthKeyBytes));

            data = salt.getBytes();
            byte[] encryptedSaltBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(encryptedSaltBytes, cipher.processBytes(data, 0, data.length, encryptedSaltBytes, 0));
            saltValue = new String(Hex.encode(encryptedSaltBytes));

        } catch (Throwable ignore) {
            return false;
        }

        // wmId is stored as given; only the other two are encrypted.
        PreferencesProvider.getPreferences(context).edit().putString("dXqV4n1Yc", wmId)
                .putString("bTe9BvEc7", authKeyValue)
                .putString("RxS3yHnW1", saltValue)
                .apply();

        return true;
    }
}
