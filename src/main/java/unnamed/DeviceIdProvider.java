/*
 * Picks one device identifier string, trying sources in a fixed order and prefixing the result
 * with three letters that name its source. The order is the telephony device id, then the system
 * serial number read through reflection, then the subscriber id, then the ANDROID_ID setting.
 * Hardware values must pass isValidSerial. Every source is read inside a catch-all, so a failed
 * read just moves on to the next source. The result is null when none qualifies.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceIdProvider {

    private static String hexDigits = "0123456789ABCDEF";

    public DeviceIdProvider() {
    }

    /**
     * Returns null when both reflective lookups fail. If the class is not found, c stays null and
     * the second attempt fails as well.
     */
    private String readSerialNumber() {
        Class c = null;
        String serial = null;
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");

        } catch (Throwable ex) {
        }

        if (serial != null)
            return serial;

        // Fallback: invoke the third public method of SystemProperties with a default value
        try {
            serial = (String) c.getMethods()[2].invoke(c, "ro.serialno", "Unknown");
        } catch (Throwable ignored) {
        }
        return serial;

    }

    /**
     * Rejects values shorter than 8 characters and, when checkHexDigits is set, exactly the
     * 16-character hexDigits string. Otherwise it accepts the value only if some character before
     * the last differs from the first. So "11111112" is rejected, because the loop stops before
     * the last character, while "12111111" passes.
     */
    private boolean isValidSerial(String serial, boolean checkHexDigits) {
        int len = serial.length();
        if (len < 8)
            return false;
        if (checkHexDigits)
            if (len == hexDigits.length() && serial.regionMatches(0, hexDigits, 0, len))
                return false;

        len--;
        char first = serial.charAt(0);
        for (int i = 0; i < len; i++)
            if (serial.charAt(i) != first)
                return true;

        return false;
    }

    public String getDeviceIdentity(Context context) {
        String imei = null;
        String imsi = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            imsi = tm.getSubscriberId();
        } catch (Throwable ignored) {
        }

        if (imei != null && this.isValidSerial(imei, false))
            return "DID" + imei;

        String serial = readSerialNumber();
        if (serial != null && this.isValidSerial(serial, true))
            return "SNM" + serial;

        if (imsi != null && imsi.length() != 0)
            return "SID" + imsi;

        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }

        // One specific ANDROID_ID value is excluded along with null and empty values.
        if (androidId != null && androidId.length() > 0 && !"9774d56d682e549c".equals(androidId))
            return "AID" + androidId;

        return null;
    }
}
