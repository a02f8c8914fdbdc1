/*
 * Enqueues a one-off WorkManager job that runs CheckService with a package and code once the
 * network is connected. Type 1 uses the push name and has no delay, and so does any type other
 * than 0. Type 0 uses the periodic name and waits five days, plus an offset that moves the run
 * into the daytime when it is early morning or late evening now. The schedule is fire-and-forget:
 * errors are swallowed.
 */
package unnamed;

import android.content.Context;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ru.cashbox.svc.CheckService;

public final class CheckScheduler {

    public static void schedule(Context context, String pkgName, String code, int type) {

        long scheduledAt = 0;

        if (type == 0) {

            // The base delay is in seconds.
            scheduledAt = 5 * 24 * 60 * 60; // 5 дней

            Date current = new Date();
            int hours = current.getHours();

            Date nextSchedule = null;

            // At 07:30 the target becomes today 10:30; at 21:15 it becomes tomorrow 10:15.
            // setHours keeps the minutes and seconds. From 10:00 to 19:59 no offset is added.
            if (hours < 10) {
                nextSchedule = new Date(current.getTime());
            } else if (hours > 19) {
                nextSchedule = new Date(current.getTime() + 24 * 60 * 60 * 1000); // +сутки
            }

            if (nextSchedule != null) {
                nextSchedule.setHours(10);
                Random rnd = new Random(current.getTime());
                // nextInt(540) adds 0 to 539 whole minutes after 10:xx.
                nextSchedule = new Date(nextSchedule.getTime() + rnd.nextInt(9 * 60) * 60L * 1000L);
                // At 07:30 with a 90-minute draw, the target is 12:00. That adds 16200 s to the
                // 432000 s base.
                scheduledAt += (nextSchedule.getTime() - current.getTime()) / 1000L;
            }
        }

        // Scheduling failures are swallowed, and the caller gets no signal.
        try {
            enqueue(context, pkgName, code, scheduledAt, type);
        } catch (Throwable ignore) {
        }

    }

    private static void enqueue(Context context, String pkgName, String code, long scheduledAt, int type) {

        Data data = new Data.Builder()
                .putString("package", pkgName)
                .putString("code", code)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(CheckService.class)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .setConstraints(constraints);

        // Only type 0 gets the initial delay.
        if (type == 0 && scheduledAt > 0) {
            request.setInitialDelay(scheduledAt, TimeUnit.SECONDS);
        }

        String taskName = 1 == type?
                "cashbox_push_check" : "cashbox_periodic_check";

        // With KEEP, a pending or running job of the same name makes this request a no-op, so
        // repeated calls do not stack.
        WorkManager.getInstance(context).enqueueUniqueWork(taskName, ExistingWorkPolicy.KEEP, request.build());
    }

}
