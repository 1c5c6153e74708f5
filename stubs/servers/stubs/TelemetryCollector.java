// Stand-in for the telemetry report collector (a server that can't be had here): HTTPS on port
// 443 of this machine, which the run's hosts file names prod.telemetry.example. It keeps each
// report it receives and answers 200.
package stubs;

import java.io.IOException;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Every request, on any path or method, is recorded and answered with the same empty JSON body.
 */
public final class TelemetryCollector extends Recorder implements AutoCloseable {
    private final MockWebServer server = LocalTls.httpsServer();

    public TelemetryCollector() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                record(request);
                return new MockResponse().setBody("{}");
            }
        });
        server.start(443);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
