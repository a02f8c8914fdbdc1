/*
 * Returns the DeviceIdProvider identifier, or a fixed constant when that is null or empty, so
 * callers never get null.
 */
package unnamed;

import android.content.Context;

public class DeviceIdentifier {

    public DeviceIdentifier() {
    }

    public String getIdentifier(Context context) {
        DeviceIdProvider provider = new DeviceIdProvider();
        String deviceId = provider.getDeviceIdentity(context);
        if (deviceId != null && deviceId.length() > 0)
            return deviceId;
        else
            return "RND147737faa3059a8a";
    }
}
