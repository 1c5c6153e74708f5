/*
 * Polls a test condition, running the queued main-looper work before each check so that broadcasts
 * and posted callbacks can make it true.
 */
package testutil;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until the condition holds; fails after about ten seconds. */
public final class Await {
    public static void until(BooleanSupplier condition) {
        // 1000 tries with 10 ms sleeps: about ten seconds, plus the looper's own time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("condition not met in time");
    }
}
