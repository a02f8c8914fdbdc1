/*
 * Tells the server that each given app is installed, through the signed SetAppInstallationResult
 * call, with the base task's progress dialog and error handling around it. For each app the code
 * comes from the entry. When that is empty, the code stored in AppDatabase is decrypted instead,
 * and apps with no code at all are skipped. A retval of 0 moves the app's row to state 15.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class AppInstallConfirmTask
        extends BaseApiTask
{
    private final AppEntry[] apps;
    private final SecretStore secrets;
    private final AppDatabase database;

    public AppInstallConfirmTask(Context context, int requestCode, int messageId, ResultListener listener, AppEntry[] apps, SecretStore secrets, AppDatabase database) {
        // The apps array becomes the tag handed back to the listener.
        super(context, requestCode, messageId, listener, apps);
        this.apps = apps;
        this.secrets = secrets;
        this.database = database;
    }

    @Override
    protected JSONObject doRequest(ApiRequest ... requests) {
        // Only the last non-null response survives the loop and goes to handleResult. It is null
        // when no app had a code or no call got an answer.
        JSONObject result = null;
        for (AppEntry app : this.apps) {
            String code = app.code;
            if(TextUtils.isEmpty(code)) {
                String storedCode = this.database.getAppCode(app.packageName);
                if(storedCode != null) {
                    code = this.secrets.decrypt(app.packageName, storedCode);
                }
            }

            if(!TextUtils.isEmpty(code)) {
                // The body is signed with the method name and sent as the hash and data parameters
                // through BaseApiTask.doRequest.
                String body = ApiClient.buildRequestBody(this.secrets, "SetAppInstallationResult",
                        new RequestParam[]{new RequestParam("confirmCode", code), new RequestParam("isInstalled", "true")});
                JSONObject response = super.doRequest(new ApiRequest[]{new ApiRequest("SetAppInstallationResult",
                                new RequestParam[]{new RequestParam("hash", ApiClient.sign(this.secrets, body, "SetAppInstallationResult")),
                                        new RequestParam("data", body)})});
                if(response != null) {
                    if(response.optInt("retval", -1) == 0) {
                        this.database.updateInstallResult(app.packageName, app.appName);
                    }

                    result = response;
                }
            }
        }

        return result;
    }

    @Override
    protected void handleResult(JSONObject response) {
        super.handleResult(response);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.doRequest(((ApiRequest[])params));
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult(((JSONObject)result));
    }
}
