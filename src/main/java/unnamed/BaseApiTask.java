/*
 * Base for one-shot API calls run as an AsyncTask. The first ApiRequest is sent through
 * ApiClient.callApi in the background, and its JSON answer is judged on the main thread. A
 * cancellable progress dialog, built in the constructor, shows from onPreExecute until
 * handleResult. A retval of 0 goes straight to the listener. A nonzero retval or no answer first
 * shows an error dialog, and reaches the listener when OK is pressed, or at once if the dialog
 * cannot be shown. Cancelling the progress dialog cancels the task, which then reports error code
 * -1 with no response.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.cashbox.R;
import ru.cashbox._Application;

public class BaseApiTask extends AsyncTask  implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {

    final _Application app;
    private final Context context;
    private final int requestCode;

    private final Object tag;
    private final ProgressDialog progressDialog;
    private final ResultListener listener;

    /**
     * createProgressDialog runs here, before subclass fields are assigned, so overrides must not
     * rely on their own fields. Subclasses return null to run without a dialog.
     */
    public BaseApiTask(Context context, int requestCode, int messageId, ResultListener listener, Object tag) {
        this.app = (_Application) context.getApplicationContext();
        this.listener = listener;
        this.requestCode = requestCode;
        this.tag = tag;
        this.context = context;
        this.progressDialog = this.createProgressDialog(context, messageId);
    }

    private void deliverResultFromDialog(int errorCode, JSONObject response, DialogInterface dialog, int which) {
        this.deliverResult(errorCode, response);
    }

    private void dismissAndCancel(DialogInterface dialog){
        DialogUtils.dismiss(dialog);
        this.cancel(true);
    }

    /**
     * messageId must be a real string resource; getString throws for an id such as 0.
     */
    protected ProgressDialog createProgressDialog(Context context, int messageId) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(context.getString(messageId));
        dialog.setOnCancelListener(this);
        return dialog;
    }

    /**
     * Only requests[0] is sent: extra requests are ignored, and an empty array throws.
     */
    protected JSONObject doRequest(ApiRequest ... requests) {
        ApiRequest request = requests[0];
        return ApiClient.callApi(this.app, request.method, request.params, 1);
    }

    @Override
    protected void onPreExecute() {
        if(progressDialog != null) {
            DialogUtils.show(progressDialog);
        }
    }

    /**
     * The listener is optional; without one the result is dropped.
     */
    void deliverResult(int errorCode, JSONObject response) {
        if(listener != null) {
            listener.getResult(this.requestCode, errorCode, response, this.tag);
        }
    }

    /**
     * Builds the error-code label, a space and the number, then ". " and the message when present.
     * For code 5 with "Bad code" that gives the label, then "5. Bad code".
     */
    protected void showErrorDialog(final CharSequence message, final int errorCode, final JSONObject response) {
        StringBuilder b = new StringBuilder(128);
        b.append(this.app.getText(R.string.error_code));
        b.append(' ');
        b.append(errorCode);
        if(!TextUtils.isEmpty(message)) {
            b.append('.');
            b.append(' ');
            b.append(message);
        }
        AlertDialog dialog = new AlertDialog.Builder(this.context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error_title)
                .setMessage(b)
                .setPositiveButton(android.R.string.ok,
                        (dialogInterface, which) -> deliverResultFromDialog(errorCode, response, dialogInterface, which))
                .create();

        // If showing the dialog throws, the result is delivered at once so the listener is still
        // told.
        try {
            dialog.show();

        } catch(Throwable ex) {
            deliverResult(errorCode, response);
        }
    }

    protected void handleResult(JSONObject response) {
        if (progressDialog != null) {
            DialogUtils.dismiss(progressDialog);
        }

        CharSequence errorMessage = null;
        // 1024 is reported when no response came back; a response without retval yields -1.
        int errorCode = 1024;

        if (response != null) {
            errorCode = response.optInt("retval", -1);

            if (errorCode == 0) {
                deliverResult(errorCode, response);
                return;
            }

            errorMessage = response.optString("retdesc");
        } else {
            errorMessage = app.getText(R.string.no_answer);
        }

        showErrorDialog(errorMessage, errorCode, response);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.doRequest(((ApiRequest[])params));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismissAndCancel(dialog);
    }

    @Override
    protected void onCancelled() {
        deliverResult(-1, null);
    }

    /**
     * Dismisses the dialog and cancels the task, the same as onCancel.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismissAndCancel(dialog);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult(((JSONObject)result));
    }
}
