package io.privonor.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.telemetry.NamedThreadFactory;

/**
 * A named piece of background work: doInBackground runs on the SDK's worker thread, then
 * onPostExecute gets its result on the main thread. Each run's duration is logged.
 */
abstract class TrackedTask {
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("privonor-task"));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String name;

    TrackedTask(String name) {
        this.name = name;
    }

    final void execute(@NonNull Context context) {
        EXECUTOR.execute(() -> {
            long start = System.nanoTime();
            Object result = null;
            try {
                result = doInBackground(context);
            } catch (Exception e) {
                Logger.error("Pokemon", e);
            }
            Logger.debug("Playtime", "Task " + name + " took " + ((System.nanoTime() - start) / 1000000d) + "ms");
            final Object finalResult = result;
            MAIN.post(() -> onPostExecute(finalResult));
        });
    }

    protected abstract Object doInBackground(@NonNull Context context);

    protected void onPostExecute(Object result) {
    }
}
