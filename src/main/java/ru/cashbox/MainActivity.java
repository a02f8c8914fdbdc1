/*
 * Signs the user in and then confirms pending app installs. A tap hands the two typed values and
 * the views to an AuthorizationTask, which calls onAuthorized once the keys are saved; a start
 * with keys already stored calls it directly. onAuthorized opens the shared AppDatabase if needed
 * and gives its pending apps to an AppInstallConfirmTask. That task's result comes back to
 * getResult with those apps as the tag, and each app then gets a keeping check scheduled.
 */
package ru.cashbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.json.JSONObject;

import java.util.List;

import unnamed.ApiRequest;
import unnamed.AppDatabase;
import unnamed.AppEntry;
import unnamed.AppInstallConfirmTask;
import unnamed.AuthCallback;
import unnamed.AuthorizationTask;
import unnamed.CheckScheduler;
import unnamed.ResultListener;
import unnamed.SecretStore;

/**
 * The sign-in screen. Once signed in (or at start, when the keys are already stored) it confirms
 * the pending app installs and schedules a keeping check for each confirmed app.
 */
public class MainActivity extends Activity implements AuthCallback, ResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final EditText wmid = findViewById(R.id.wmid);
        final EditText code = findViewById(R.id.code);
        final Button signIn = findViewById(R.id.sign_in);
        final ProgressBar progress = findViewById(R.id.progress);
        // The field texts are read when the button is tapped, not when the listener is set.
        signIn.setOnClickListener(view -> new AuthorizationTask((_Application) getApplication(), this, this, progress,
                new View[]{wmid, code, signIn}).execute(new String[]{wmid.getText().toString(), code.getText().toString()}));

        // With keys already stored, the confirm step runs straight from onCreate and needs no tap.
        if (new SecretStore(this).isRegistered()) {
            onAuthorized();
        }
    }

    @Override
    public void onAuthorized() {
        SecretStore secrets = new SecretStore(this);
        AppDatabase database = ((_Application) getApplication()).getDatabase();
        if (!database.isOpen()) {
            database.open(this, secrets);
        }
        List<AppEntry> apps = database.loadPendingApps(this, secrets);
        // loadPendingApps returns null when nothing is pending, and then no task starts.
        if (apps != null) {
            new AppInstallConfirmTask(this, 0, R.string.confirming, this, apps.toArray(new AppEntry[0]), secrets, database)
                    .execute(new ApiRequest[0]);
        }
    }

    @Override
    public void getResult(int requestCode, int errorCode, JSONObject response, Object tag) {
        // Checks are scheduled only after a fully successful confirm; tag is the AppEntry array
        // that was handed to the task.
        if (errorCode != 0) {
            return;
        }
        AppDatabase database = ((_Application) getApplication()).getDatabase();
        for (AppEntry app : (AppEntry[]) tag) {
            CheckScheduler.schedule(this, app.packageName, database.getAppCode(app.packageName), 0);
        }
    }
}
