package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

import org.json.JSONObject;

import ru.cashbox._Application;

/**
 * Runs AppKeepingReporter.reportKeeping in the background with no progress UI. wmId doubles as the
 * listener tag.
 */
public class ApiRequestTask
        extends BaseApiTask {
    final _Application cashboxApp;
    final String wmId;
    final String authCode;
    final boolean quiet;

    public ApiRequestTask(Context context, ResultListener listener, String wmId, String authCode, boolean quiet) {
        super(context, 0, 0, listener, wmId);
        this.cashboxApp = (_Application)context.getApplicationContext();
        this.wmId = wmId;
        this.authCode = authCode;
        this.quiet = quiet;
    }

    /**
     * Returning null keeps the base class from building a dialog. This runs inside the base
     * constructor, before this class's fields are set.
     */
    @Override
    protected ProgressDialog createProgressDialog(Context context, int messageId) {
        return null;
    }

    @Override
    protected JSONObject doRequest(ApiRequest ... requests) {
        return AppKeepingReporter.reportKeeping(this.cashboxApp, this.wmId, this.authCode, this.quiet);
    }

    /**
     * Delivers errorCode 0 for every result, including null or a nonzero retval, so the listener
     * must inspect the response itself.
     */
    @Override
    protected void handleResult(JSONObject result) {
        this.deliverResult(0, result);
    }

    @Override
    protected Object doInBackground(Object[] p1) {
        return this.doRequest(((ApiRequest[]) p1));
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult(((JSONObject)result));
    }

    @Override
    protected void onPreExecute() {
    }
}
