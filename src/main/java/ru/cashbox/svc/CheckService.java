/*
 * Runs one keeping check as a WorkManager job. The package name and code come from the input Data,
 * AppKeepingReporter sends the report, and the server's answer decides the job's result.
 */
package ru.cashbox.svc;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import ru.cashbox._Application;
import unnamed.AppKeepingReporter;

/**
 * The keeping check that CheckScheduler enqueues: reports whether the package is installed, with
 * its stored (encrypted) code. Anything but retval 0 retries under the request's backoff.
 */
public class CheckService extends Worker {

    public CheckService(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        JSONObject response = AppKeepingReporter.reportKeeping((_Application) getApplicationContext(),
                input.getString("package"), input.getString("code"), true);
        // A null response, or one without retval, counts as -1 and retries; only a response with
        // retval 0 succeeds.
        return response != null && response.optInt("retval", -1) == 0 ? Result.success() : Result.retry();
    }
}
