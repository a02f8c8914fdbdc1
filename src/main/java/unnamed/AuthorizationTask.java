/*
 * Signs a user in on a background thread in two server steps, and updates the sign-in screen
 * around them. onPreExecute disables the given views and shows an indeterminate progress bar.
 * authorize calls Authorization with the wmid and code; when that returns an aukey and salt, it
 * calls Activate with an HMAC-signed body holding a Google account name and a device id. On the
 * main thread, handleResult restores the views and saves the key and salt through SecretStore. It
 * shows an error dialog on failure and calls the callback only on success.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONObject;

import ru.cashbox.R;
import ru.cashbox._Application;

public final class AuthorizationTask
        extends AsyncTask {

    private final _Application app;
    private final Activity activity;
    private final AuthCallback callback;
    private final ProgressBar progressBar;
    private final View[] views;
    /**
     * Set by authorize on the background thread and read by verifyResponse when the credentials
     * are saved.
     */
    private String wmId;

    public AuthorizationTask(_Application application, Activity activity, AuthCallback callback, ProgressBar progressBar, View[] views) {
        this.callback = callback;
        this.progressBar = progressBar;
        this.app = application;
        this.views = views;
        this.activity = activity;
    }

    /**
     * Returns the first com.google account whose name has an @ after its first character. Returns
     * null when there is none or the lookup throws.
     */
    private String findGoogleAccount() {
        try {
            AccountManager manager = AccountManager.get(this.app);
            Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts != null) {

                for (Account account : accounts) {
                    String name = account.name;
                    if (name != null && name.indexOf('@') > 0) {
                        return name;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * A null or empty message falls back to the generic sign-in-failed text.
     */
    private void showError(CharSequence message){
        if(TextUtils.isEmpty(message)){
            message = app.getText(R.string.sign_in_failed);
        }

        DialogUtils.show(new AlertDialog.Builder(this.activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create());
    }

    /**
     * Never null, because DeviceIdentifier substitutes a fixed value when no device id is found.
     */
    private String deviceId(){
        return new DeviceIdentifier().getIdentifier(app);
    }

    /**
     * Returns true only when retval is 0, retdata is present and SecretStore.save accepts the
     * wmid, aukey and salt. A null response shows the no-answer text, and a nonzero retval shows
     * retdesc. A failed save shows the generic message. A zero retval without retdata returns
     * false with no dialog.
     */
    private boolean verifyResponse(JSONObject response){
        CharSequence message = null;

        if(response == null) {
            message = this.app.getText(R.string.no_answer);
        } else {
            int retval = response.optInt("retval", -1);
            if(retval != 0) {
                message = response.optString("retdesc");
            } else {
                JSONObject retData = response.optJSONObject("retdata");
                if(retData == null) {
                    return false;
                }
                if(SecretStore.save(this.app, this.wmId, retData.optString("aukey"),
                        retData.optString("salt"))) {
                    return true;
                }
            }
        }

        this.showError(message);
        return false;
    }

    /**
     * params[0] is the wmid and params[1] the code, so at least two values are required. Returns
     * null when the Authorization call gets no response, or Activate gets none or answers with a
     * nonzero retval. Otherwise it returns the Authorization response, even when activation was
     * skipped.
     */
    protected JSONObject authorize(String ... params) {
        String wmId = params[0];
        String code = params[1];
        this.wmId = wmId;

        JSONObject response = ApiClient.callApi(app, "Authorization", new RequestParam[]{
                new RequestParam("wmid", wmId), new RequestParam("code", code)}, 3);
        if(response == null) return null;

        JSONObject retData = response.optJSONObject("retdata");
        if(retData == null) return response;

        int retval = response.optInt("retval", -1);
        if(retval != 0) return response;

        String aukey = retData.optString("aukey");
        if(TextUtils.isEmpty(aukey)) return response;

        String salt = retData.optString("salt");
        if(TextUtils.isEmpty(salt)) return response;

        String accountName = findGoogleAccount();
        // An empty account name is sent when no matching Google account exists.
        if(accountName == null) accountName = "";

        String deviceId = this.deviceId();
        // The body is built with the aukey, and its hash comes from computeHmac over the salt,
        // wmid, body and method name.
        String data = ApiClient.buildJsonBody(aukey, new RequestParam[]{new RequestParam("appType",
                "2"), new RequestParam("accountName", accountName), new RequestParam("deviceId", deviceId)});
        JSONObject activationResp = ApiClient.callApi(app, "Activate", new RequestParam[]{new RequestParam("hash",
                        ApiClient.computeHmac(salt, wmId, data, "Activate")), new RequestParam("data", data)},
                3);
        // A failed activation yields null, which verifyResponse reports as no answer, not as the
        // server's activation error.
        if(activationResp == null) return null;
        if(activationResp.optInt("retval", -1) == 0) return response;

        return null;
    }

    /**
     * The views are re-enabled before verification, so the form is usable again whether or not an
     * error dialog appears.
     */
    protected void handleResult(JSONObject response) {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);

        for(View view : views) {
            view.setEnabled(true);
        }

        if(!this.verifyResponse(response)) return;
        this.callback.onAuthorized();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.authorize(((String[])params));
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult(((JSONObject)result));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        for(View view : views) {
            view.setEnabled(false);
        }

        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }
}
