/*
 * ExecutorService that runs every task on the Android main thread by posting it to a Handler on
 * the main Looper, in the order posted. submit and invokeAll come from AbstractExecutorService,
 * which wraps each task and calls execute. The lifecycle methods do nothing: it never reports
 * shutdown or termination, and awaitTermination returns false at once.
 */
package app.telemetry;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

public final class MainThreadExecutor extends AbstractExecutorService {
    private final Handler mainHandler;

    public MainThreadExecutor() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void execute(Runnable command) {
        this.mainHandler.post(command);
    }

    @Override
    public final void shutdown() {
    }

    @Override
    public final List<Runnable> shutdownNow() {
        return Collections.emptyList();
    }

    @Override
    public final boolean isShutdown() {
        return false;
    }

    @Override
    public final boolean isTerminated() {
        return false;
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return false;
    }
}
