/*
 * Thread factory that delegates to the default factory and renames each thread with a prefix and a
 * counter, so prefix "net" gives "net-th-1", then "net-th-2". The atomic counter keeps the numbers
 * unique when threads are created at the same time.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final ThreadFactory defaultFactory;
    private final AtomicInteger threadCounter;

    public NamedThreadFactory(@NonNull String namePrefix) {
        this.namePrefix = namePrefix;
        this.defaultFactory = Executors.defaultThreadFactory();
        this.threadCounter = new AtomicInteger(0);
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread t = this.defaultFactory.newThread(r);
        t.setName(this.namePrefix + "-th-" + this.threadCounter.incrementAndGet());
        return t;
    }
}
