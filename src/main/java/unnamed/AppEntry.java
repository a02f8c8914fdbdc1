/*
 * An immutable triple passed from AppDatabase.loadPendingApps to AppInstallConfirmTask, and back
 * to the listener as its tag.
 */
package unnamed;

/**
 * An app whose installation is confirmed with the server; code is the plain confirm code.
 */
public class AppEntry {

    public final String packageName;
    public final String appName;
    public final String code;

    public AppEntry(String packageName, String appName, String code) {
        this.packageName = packageName;
        this.appName = appName;
        this.code = code;
    }
}
