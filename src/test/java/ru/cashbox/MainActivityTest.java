/*
 * Drives MainActivity through sign-in, a retry, a failure and the confirm of a pending install,
 * checking stored keys, view states, server records and scheduled work. The last two tests call
 * AppInstallConfirmTask directly to see when its listener fires.
 */
package ru.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.work.WorkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import unnamed.ApiRequest;
import unnamed.AppEntry;
import unnamed.AppInstallConfirmTask;
import unnamed.DeviceIdentifier;
import unnamed.SecretStore;

public class MainActivityTest extends AppTestBase {

    @Test
    public void signInStoresTheKeysAndActivatesTheDevice() {
        MainActivity activity = signIn("2468");

        assertTrue(new SecretStore(app).isRegistered());
        // The device id comes from DeviceIdentifier, so the expected record is built the same way.
        assertEquals("Activate wmid=" + WMID + " deviceId=" + new DeviceIdentifier().getIdentifier(app) + " accountName=",
                server.records.get(0));
        // After the task ends, the button is enabled again and the progress bar is gone.
        assertTrue(activity.findViewById(R.id.sign_in).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void signInTriesAgainAfterAServerError() {
        // The server fails one request; sign-in still ends registered, so the task repeats the
        // request.
        server.failNext = 1;
        signIn("2468");

        assertTrue(new SecretStore(app).isRegistered());
    }

    @Test
    public void wrongCodeShowsTheServersReason() {
        MainActivity activity = signIn("1111");

        assertEquals("Wrong WMID or code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.code).isEnabled());
        assertFalse(new SecretStore(app).isRegistered());
        // There are no records at all: a rejected code never reaches Activate.
        assertTrue(server.records.isEmpty());
    }

    @Test
    public void pendingInstallIsConfirmedAndItsCheckScheduled() throws Exception {
        signIn("2468");
        install("com.example.game");
        // The row is added after sign-in with state 3, so the next activity start finds it
        // pending.
        app.getDatabase().insertApp("com.example.game", new SecretStore(app).encrypt("com.example.game", "GAME-7741"), 0, 3, null, null);

        // The keys are stored, so onCreate runs onAuthorized without a click.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        // The state moves from 3 to 15 once the install confirm succeeds.
        assertEquals(15, app.getDatabase().getState("com.example.game"));
        assertEquals("SetAppInstallationResult wmid=" + WMID + " package=com.example.game confirmCode=GAME-7741 isInstalled=true",
                server.records.get(1));
        WorkInfo check = uniqueWork("cashbox_periodic_check");
        assertEquals(WorkInfo.State.ENQUEUED, check.getState());
        // Mode 0 schedules the periodic check at least five days out.
        assertTrue(check.getInitialDelayMillis() >= TimeUnit.DAYS.toMillis(5));
    }

    @Test
    public void unknownCodeReachesTheListenerAfterTheErrorDialog() {
        MainActivity activity = signIn("2468");
        int[] errorCode = {Integer.MIN_VALUE};

        new AppInstallConfirmTask(activity, 0, R.string.confirming, (requestCode, code, response, tag) -> errorCode[0] = code,
                new AppEntry[]{new AppEntry("com.example.game", "Game", "NO-SUCH-CODE")}, new SecretStore(app), app.getDatabase())
                .execute(new ApiRequest[0]);
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error code 6. Unknown confirm code", shadowOf(dialog).getMessage().toString());
        // The listener hasn't run while the error dialog is up; it gets code 6 only after OK is
        // pressed.
        assertEquals(Integer.MIN_VALUE, errorCode[0]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(6, errorCode[0]);
    }

    @Test
    public void appWithoutACodeIsSkipped() {
        MainActivity activity = signIn("2468");
        int[] errorCode = {Integer.MIN_VALUE};

        new AppInstallConfirmTask(activity, 0, R.string.confirming, (requestCode, code, response, tag) -> errorCode[0] = code,
                new AppEntry[]{new AppEntry("com.example.game", "Game", "GAME-7741"), new AppEntry("com.example.notes", "Notes", "")},
                new SecretStore(app), app.getDatabase()).execute(new ApiRequest[0]);
        idle();

        // The entry with an empty code is not sent, and the other entry's success gives 0.
        assertEquals(0, errorCode[0]);
    }
}
