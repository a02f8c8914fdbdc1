/*
 * Reports to the server whether a given package is installed on this device, and records a result
 * the server accepted. If flagged, the confirmation code is first decrypted with that package's
 * key. It is then wrapped in a JSON body, signed, and posted once as the hash and data form
 * fields. Only a retval of 0 opens AppDatabase if needed and stores the result.
 */
package unnamed;

import android.content.SharedPreferences;

import org.json.JSONObject;

import ru.cashbox._Application;

public class AppKeepingReporter {
    public static JSONObject reportKeeping(_Application app, String pkgName, String code, Boolean encrypted) {
        boolean isInstalled = PackageUtils.isInstalled(app.getPackageManager(), pkgName);
        SharedPreferences preferences = PreferencesProvider.getPreferences(app);
        SecretStore secrets = new SecretStore(preferences);
        // encrypted is a Boolean, so null throws NullPointerException on unboxing. decrypt returns
        // "" on failure, and that empty code is still sent.
        String confirmCode = encrypted ? secrets.decrypt(pkgName, code) : code;
        String requestName = "SetAppKeepingResult";
        String requestData = ApiClient.buildRequestBody(
                secrets,
                requestName,
                new RequestParam[] { // NON-NLS
                        new RequestParam("confirmCode", confirmCode), // NON-NLS
                        new RequestParam("isInstalled", isInstalled ? "true" : "false") // NON-NLS
                });

        String requestDataHash = ApiClient.sign(secrets, requestData, requestName);

        JSONObject response = ApiClient.callApi(app,
                requestName,
                new RequestParam[] { // NON-NLS
                        new RequestParam("hash", requestDataHash), // NON-NLS
                        new RequestParam("data", requestData) // NON-NLS
                },
                1);

        // A missing retval counts as -1, so nothing is stored locally.
        if (response != null && response.optInt("retval", -1) == 0) {
            AppDatabase appDatabase = app.getDatabase();
            if (!appDatabase.isOpen()) {
                appDatabase.open(app, secrets);
            }
            appDatabase.setKeepResult(pkgName, isInstalled);
        }

        return response;
    }
}
