package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class SecretStore {

    private final SharedPreferences preferences;

    public String encryptedKey;
    public String prefixKey;
    public String suffixKey;

    private String cachedSignature;

    private static final byte[] primaryIv = new byte[] {0x16,0x22,0x2E,0x3A,0x50,0x56,0x41,0x2B};
    private static final byte[] secondaryIv = new byte[]{0x0C,0x36,0x31,0x36,0x6D,0x60,0x40,0x30};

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

    private String transformKey(String value) {
        if (value == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(24);
        // берём кусочек имени пакета
        final int end = value.length() - 1;
        final int start = end - 10 < 0 ? 0 : end - 10;
        sb.append(value, start, end);

        // добавляем символы из префикса
        final int suffixStart = 3;
        final int suffixEnd = 27 - sb.length();
        sb.append(prefixKey, suffixStart, suffixEnd);

        // переворачиваем строку и заменяем нежелательные символы...
        sb.reverse();
        return sb.toString().replace('-', '^').replace('.', '$');
    }

    private static String bytesToText(byte[] bytes) {
        int last = bytes.length - 1;
        while (last > 0 && bytes[last] < ' ') {
            last--;
        }
        return new String(bytes, 0, last + 1);
    }

    private static String deriveKey(String encryptedKey) {
        StringBuilder sb = new StringBuilder(21);
        sb.append("dXqV4n1Yc");
        sb.reverse();
        sb.insert(0, encryptedKey);
        return sb.toString();
    }

    private void load() {
        String keyValue = preferences.getString("dXqV4n1Yc", null);
        if (TextUtils.isEmpty(keyValue)) {
            return;
        }

        String prefixValue = preferences.getString("bTe9BvEc7", null);
        String suffixValue = preferences.getString("RxS3yHnW1", null);
        try {
            String key = deriveKey(keyValue);

            AesEngine aesEngine = new AesEngine();
            CbcModeCipher cbcCipher = new CbcModeCipher(aesEngine);
            PaddedBufferedCipher cipher = new PaddedBufferedCipher(cbcCipher);
            cipher.init(false, new ParametersWithIv(
                    new KeyBytes(key.getBytes()),
                    primaryIv));

            byte[] data = Hex.decode(prefixValue);
            byte[] prefixKeyBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(prefixKeyBytes, cipher.processBytes(data, 0, data.length, prefixKeyBytes, 0));
            prefixKey = bytesToText(prefixKeyBytes);

            data = Hex.decode(suffixValue);
            byte[] suffixKeyBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(suffixKeyBytes, cipher.processBytes(data, 0, data.length, suffixKeyBytes, 0));
            suffixKey = bytesToText(suffixKeyBytes);

        } catch (Throwable ignore) {
           return;
        }

        encryptedKey = keyValue;
    }

    public boolean isRegistered() {
        return !TextUtils.isEmpty(encryptedKey);
    }

    public String getSignature() {
        if (cachedSignature == null && isRegistered()) {
            StringBuilder localBuilder = new StringBuilder(32);
            localBuilder.append(this.suffixKey, 8, 16);
            localBuilder.reverse();
            localBuilder.append(this.encryptedKey, 2, 6);
            localBuilder.append('~');
            localBuilder.append(this.prefixKey, this.prefixKey.length() - 11, this.prefixKey.length() - 1);
            localBuilder.append('P');
            localBuilder.append(this.suffixKey, this.suffixKey.length() - 9, this.suffixKey.length() - 1);
            String bytes = localBuilder.toString();
            cachedSignature = bytes.replace('-', '#');
        }
        return cachedSignature;
    }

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
            byte[] encryptedValueBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(encryptedValueBytes, cipher.processBytes(data, 0, data.length, encryptedValueBytes, 0));

            return new String(Hex.encode(encryptedValueBytes));

        } catch (Throwable ignore) {
        }

        return "";
    }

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

    public static void clearStored(Context context) {
        PreferencesProvider.getPreferences(context).edit()
                .remove("dXqV4n1Yc")
                .remove("bTe9BvEc7")
                .remove("RxS3yHnW1")
                .apply();
    }

    public static boolean save(Context context, String key, String prefixKey, String suffixKey) {
        if (TextUtils.isEmpty(key) ||
                TextUtils.isEmpty(prefixKey) ||
                TextUtils.isEmpty(suffixKey)) {
            return false;
        }

        String prefixKeyValue;
        String suffixKeyValue;
        try {
            String k = deriveKey(key);

            AesEngine aesEngine = new AesEngine();
            CbcModeCipher cbcCipher = new CbcModeCipher(aesEngine);
            PaddedBufferedCipher cipher = new PaddedBufferedCipher(cbcCipher);
            cipher.init(true, new ParametersWithIv(
                    new KeyBytes(k.getBytes()),
                    primaryIv));

            byte[] data = prefixKey.getBytes();
            byte[] encryptedPrefixKeyBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(encryptedPrefixKeyBytes, cipher.processBytes(data, 0, data.length, encryptedPrefixKeyBytes, 0));
            prefixKeyValue = new String(Hex.encode(encryptedPrefixKeyBytes));

            data = suffixKey.getBytes();
            byte[] encryptedSuffixKeyBytes = new byte[cipher.getUpdateOutputSize(data.length)];
            cipher.doFinal(encryptedSuffixKeyBytes, cipher.processBytes(data, 0, data.length, encryptedSuffixKeyBytes, 0));
            suffixKeyValue = new String(Hex.encode(encryptedSuffixKeyBytes));

        } catch (Throwable ignore) {
            return false;
        }

        PreferencesProvider.getPreferences(context).edit().putString("dXqV4n1Yc", key)
                .putString("bTe9BvEc7", prefixKeyValue)
                .putString("RxS3yHnW1", suffixKeyValue)
                .apply();

        return true;
    }
}
