/*
 * Runs each test against a local ApiServer. Before each test the server starts and preferences
 * point api_url at it; afterwards the database closes and the server stops. Helpers sign in
 * through the real screen, mark packages as installed and read unique WorkManager jobs.
 */
package ru.cashbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import apiserver.ApiServer;
import unnamed.PreferencesProvider;

/**
 * The app against the stand-in server: api_url points at it, AsyncTasks run their background part
 * at once and WorkManager runs synchronously.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The fifteen-digit value that every sign-in types and that every server record repeats.
     */
    static final String WMID = "123456789012345";

    protected final _Application app = (_Application) RuntimeEnvironment.getApplication();
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(ApiServer.DATA_FILE);
        // Clearing first drops keys saved by an earlier test, so each test starts signed out.
        PreferencesProvider.getPreferences(app).edit().clear().putString("api_url", server.url()).commit();
        // Background work runs on the calling thread, but results still post to the main looper,
        // which is why idle() is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void stopServer() {
        app.getDatabase().close();
        server.stop();
    }

    protected MainActivity signIn(String code) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.wmid)).setText(WMID);
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        // The click starts AuthorizationTask; idle then delivers its posted result and any dialog.
        activity.findViewById(R.id.sign_in).performClick();
        idle();
        return activity;
    }

    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package so that the app sees it as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected WorkInfo uniqueWork(String name) throws Exception {
        // Takes the first job under the name; an empty list throws.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
