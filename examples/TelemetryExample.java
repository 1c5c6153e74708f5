/*
 * Reports one NumberFormatException through TelemetryLogger after setting a tag and an extra, so
 * both travel in the report's tags and extra sections. The run polls until the collector has
 * recorded something, prints the first entry, and closes the collector through try-with-resources.
 */
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.telemetry.AndroidDeviceInfo;
import app.telemetry.ExtrasBuilder;
import app.telemetry.Logger;
import app.telemetry.TelemetryLogger;
import stubs.TelemetryCollector;
import testutil.Await;

/**
 * The telemetry library's example: reports an exception and prints what the collector stand-in
 * received. Run: mvn -q test -Dtest=TelemetryExample
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryExample {
    @Test
    public void run() throws Exception {
        try (TelemetryCollector collector = new TelemetryCollector()) {
            Logger logger = new TelemetryLogger(new AndroidDeviceInfo(RuntimeEnvironment.getApplication()));
            logger.setTag("example", "telemetry");
            // ScopeContext copies the builder here, so changes to it after this call don't reach
            // the report.
            logger.setExtras(new ExtrasBuilder().put("step", "parse"));
            try {
                Integer.parseInt("not a number");
            } catch (NumberFormatException e) {
                // "main" becomes the report's logger value and "example" its transaction.
                logger.captureException("main", "example", e);
            }
            Await.until(() -> !collector.received.isEmpty());
            System.out.println("Collector received: " + collector.received.get(0));
        }
    }
}
