/*
 * Looks up installed applications through PackageManager: whether a package is present, and its
 * display label. Both rely on findApplicationInfo, which turns a null name or a missing package
 * into null instead of an exception.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
    /**
     * Отдаёт локализованное на языке устройства наименование АПИ по имени пакета
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        return getAppLabelFromManager(packageManager, packageName);
    }

    /**
     * Проверяет установлено ли приложение с заданным именем пакета
     */
    public static boolean isInstalled(PackageManager packageManager, String packageName) {
        // If getApplicationInfo finds nothing, getPackageInfo is tried as a second check. Any
        // Throwable from that call counts as not installed.
        if (findApplicationInfo(packageManager, packageName) != null){
            return true;
        }
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Отдаёт локализованное на языке устройства наименование АПИ по имени пакета
     */
    public static String getAppLabelFromManager(PackageManager packageManager, String packageName) {
        ApplicationInfo applicationInfo = findApplicationInfo(packageManager, packageName);
        if(applicationInfo == null){
            return null;
        }
        // The label comes back as the manager resolves it for the device language.
        return packageManager.getApplicationLabel(applicationInfo).toString();
    }

    /**
     * Uses flags 0. Only NameNotFoundException is caught; any other exception reaches the caller.
     */
    private static ApplicationInfo findApplicationInfo(PackageManager packageManager, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }
}
