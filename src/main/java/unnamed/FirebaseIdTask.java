/*
 * Registers a Firebase device id with the server through the signed SetFirebaseDeviceId call,
 * without any user-facing output: no progress dialog, listener or error dialog. Only when retval
 * is 0 is the id written to the app's shared preferences.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class FirebaseIdTask extends BaseApiTask {

    private final SecretStore secrets;
    private final String firebaseId;
    private final SharedPreferences prefs;

    public FirebaseIdTask(Context context, SecretStore secrets, String firebaseId) {
        // Listener and tag are null and both ids are 0. No dialog is built, since
        // createProgressDialog is overridden to return null.
        super(context, 0, 0, null, null);
        this.secrets = secrets;
        this.firebaseId = firebaseId;
        prefs = PreferencesProvider.getPreferences(context);
    }

    @Override
    protected ProgressDialog createProgressDialog(Context context, int messageId) {
        return null;
    }

    @Override
    protected JSONObject doRequest(ApiRequest ... requests) {
        String data = ApiClient.buildRequestBody(this.secrets, "SetFirebaseDeviceId",
                new RequestParam[]{new RequestParam("firebaseDeviceId", this.firebaseId)});
        // Builds its own single ApiRequest for BaseApiTask.doRequest, which sends requests[0]; the
        // requests passed to this method are ignored.
        JSONObject result = super.doRequest(new ApiRequest("SetFirebaseDeviceId",
                new RequestParam[]{new RequestParam("hash", ApiClient.sign(this.secrets, data,
                        "SetFirebaseDeviceId")), new RequestParam("data", data)}));
        if(result == null) return null;

        if(result.optInt("retval", -1) == 0) {
            // A null response or a nonzero retval leaves the stored id unchanged.
            this.prefs
                    .edit()
                    .putString("Gp9A2eBf9qPd", this.firebaseId)
                    .apply();
        }

        return result;
    }

    @Override
    protected void handleResult(JSONObject response) {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.doRequest(((ApiRequest[])params));
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult(((JSONObject)result));
    }

    @Override
    protected void onPreExecute() {
    }
}
