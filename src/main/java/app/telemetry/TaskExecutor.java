/*
 * Shared by every caller through getInstance: each task runs on a cached pool of threads named
 * from "telemetry", and its result or exception is passed to the callback through
 * MainThreadExecutor.
 */
package app.telemetry;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a background pool and hands each outcome to its callback on the main thread.
 */
public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    /**
     * A cached pool makes new threads as needed, so one slow task doesn't hold up the others.
     */
    private final ExecutorService background =
            Executors.newCachedThreadPool(new NamedThreadFactory("telemetry"));
    private final MainThreadExecutor mainThread = new MainThreadExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public <T> void submit(Callable<T> task, ResultCallback<T> callback) {
        // The callback runs only after the task returns or throws, and on the main thread either
        // way.
        background.execute(() -> {
            try {
                T value = task.call();
                mainThread.execute(() -> callback.onSuccess(value));
            } catch (Exception e) {
                // A checked or unchecked exception from call goes to onError instead of ending the
                // pool thread.
                mainThread.execute(() -> callback.onError(e));
            }
        });
    }
}
