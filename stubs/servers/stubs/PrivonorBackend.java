// Stand-in for the usage-tracking SDK's backend (a server that can't be had here): HTTPS on this
// machine. It keeps every request and answers the v1/ endpoints with {"status":"ok"}, or, after
// failWith, with that status.
package stubs;

import android.content.Context;

import java.io.IOException;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class PrivonorBackend extends Recorder implements AutoCloseable {
    private final MockWebServer server = LocalTls.httpsServer();
    private volatile int failure;

    public PrivonorBackend() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                record(request);
                if (failure != 0) {
                    return new MockResponse().setResponseCode(failure).setBody("{\"status\":\"error\"}");
                }
                if (!request.getPath().startsWith("/v1/")) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody("{\"status\":\"ok\"}");
            }
        });
        server.start();
    }

    /** Points the app's setting "privonor.base_url" at this server. */
    public PrivonorBackend pointAppAt(Context context) {
        metaData(context).putString("privonor.base_url", server.url("/").toString());
        return this;
    }

    public void failWith(int status) {
        failure = status;
    }

    /** The app's manifest meta-data, where the package manager keeps it. */
    public static android.os.Bundle metaData(Context context) {
        return org.robolectric.Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
