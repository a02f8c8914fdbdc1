/*
 * Runs a keeping check end to end: an installed, confirmed app is scheduled, WorkManager runs
 * CheckService at once, and the server's answer and the app's state are checked.
 */
package ru.cashbox;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;

import unnamed.CheckScheduler;
import unnamed.SecretStore;

public class CheckServiceTest extends AppTestBase {

    @Test
    public void keepingCheckReportsTheInstalledApp() throws Exception {
        signIn("2468");
        install("com.example.notes");
        // The row is inserted at state 15, the state a confirmed install reaches.
        app.getDatabase().insertApp("com.example.notes", new SecretStore(app).encrypt("com.example.notes", "NOTES-3190"), 0, 15, null, null);
        CheckScheduler.schedule(app, "com.example.notes", app.getDatabase().getAppCode("com.example.notes"), 0);

        WorkInfo check = uniqueWork("cashbox_periodic_check");
        // Meeting the constraints and the initial delay lets the synchronous executor run the
        // worker now.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(check.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(check.getId());

        assertEquals(WorkInfo.State.SUCCEEDED, uniqueWork("cashbox_periodic_check").getState());
        assertEquals(31, app.getDatabase().getState("com.example.notes"));
        // Record 0 is the Activate call from signIn, so the report is record 1.
        assertEquals("SetAppKeepingResult wmid=" + WMID + " package=com.example.notes confirmCode=NOTES-3190 isInstalled=true",
                server.records.get(1));
    }
}
