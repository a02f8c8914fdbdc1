/*
 * Sends an app-keeping report through AppKeepingReporter on a background thread and passes the raw
 * JSON answer to the listener with error code 0. It bypasses the base class's progress dialog and
 * error dialog. Every response, including null or a nonzero retval, reaches the listener
 * unchanged.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

import org.json.JSONObject;

import ru.cashbox._Application;

/**
 * Runs AppKeepingReporter.reportKeeping in the background with no progress UI. packageName doubles as the
 * listener tag.
 */
public class ApiRequestTask
        extends BaseApiTask {
    final _Application cashboxApp;
    final String packageName;
    final String code;
    final boolean encrypted;

    public ApiRequestTask(Context context, ResultListener listener, String packageName, String code, boolean encrypted) {
        // Request code and message id are 0. The message id is never resolved, because
        // createProgressDialog is overridden to return null.
        super(context, 0, 0, listener, packageName);
        this.cashboxApp = (_Application)context.getApplicationContext();
        this.packageName = packageName;
        this.code = code;
        this.encrypted = encrypted;
    }

    @Override
    protected ProgressDialog createProgressDialog(Context context, int messageId) {
        return null;
    }

    @Override
    protected JSONObject doRequest(ApiRequest ... requests) {
        return AppKeepingReporter.reportKeeping(this.cashboxApp, this.packageName, this.code, this.encrypted);
    }

    @Override
    protected void handleResult(JSONObject result) {
        // Unlike BaseApiTask.handleResult, this does not check retval or null, shows no dialog,
        // and always reports errorCode 0.
        this.deliverResult(0, result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The requests are ignored by doRequest, which takes its inputs from the fields.
        return this.doRequest(((ApiRequest[]) params));
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult(((JSONObject)result));
    }

    @Override
    protected void onPreExecute() {
    }
}
