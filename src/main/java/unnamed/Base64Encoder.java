package unnamed;

import android.util.Base64;

public class Base64Encoder {
    /**
     * Standard Base64; singleLine leaves out the line breaks.
     */
    public static String encode(byte[] data, boolean singleLine) {
        return Base64.encodeToString(data, singleLine ? Base64.NO_WRAP : Base64.DEFAULT);
    }
}
