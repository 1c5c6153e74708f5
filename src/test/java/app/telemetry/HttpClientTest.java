package app.telemetry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import stubs.LocalTls;
import testutil.Await;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private MockWebServer server;

    @Before
    public void start() throws Exception {
        server = LocalTls.httpsServer();
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void executeSendsQueryAndGzipBodyAndReadsGzipAnswer() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("pong".getBytes());
        }
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(new Buffer().write(zipped.toByteArray())));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y");
        Map<String, String> headers = new HashMap<>();
        headers.put("content-encoding", "gzip");

        HttpResponse response = HttpClient.execute(new HttpRequest(url("/ping"), headers, params, "ping"));

        assertEquals(200, response.statusCode);
        assertEquals("pong", response.body);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/ping?a=1&b=x+y", request.getPath());
        assertEquals("ping", new String(new GZIPInputStream(request.getBody().inputStream()).readAllBytes()));
    }

    @Test
    public void errorsComeBackAsStatuses() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        HttpResponse notFound = HttpClient.execute(new HttpRequest(url("/x"), null, null, null));
        assertEquals(404, notFound.statusCode);
        assertEquals("missing", notFound.exception.getErrorBody());

        HttpResponse plain = HttpClient.execute(new HttpRequest(url("/x").replace("https:", "http:"), null, null, null));
        assertEquals(702, plain.statusCode);
        assertTrue(plain.exception.getCause() instanceof IllegalStateException);

        HttpResponse noHost = HttpClient.execute(new HttpRequest("ftp://example/x", null, null, null));
        assertEquals(702, noHost.statusCode);
        assertEquals(700, ((HttpException) noHost.exception.getCause()).getCode());
    }

    @Test
    public void executeAsyncAnswersOnTheMainThread() {
        server.enqueue(new MockResponse().setBody("async"));
        AtomicReference<HttpResponse> received = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        HttpClient.executeAsync(new HttpRequest(url("/a"), null, null, null), new RequestCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                thread.set(Thread.currentThread());
                received.set(response);
            }

            @Override
            public void onError(Exception exception) {
                fail(exception.toString());
            }
        });
        Await.until(() -> received.get() != null);
        assertEquals("async", received.get().body);
        assertSame(android.os.Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void downloadWritesTheFileWithProgress() throws Exception {
        server.enqueue(new MockResponse().setBody("0123456789"));
        File dir = new File(Files.createTempDirectory("dl").toFile(), "sub");
        List<int[]> progress = new ArrayList<>();

        HttpResponse response = HttpClient.download(new HttpRequest(url("/f"), null, null, null), dir.getPath(), "f.txt",
                (read, total) -> progress.add(new int[]{read, total}));

        assertEquals(200, response.statusCode);
        assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, "f.txt").toPath())));
        assertArrayEquals(new int[]{10, 10}, progress.get(progress.size() - 1));

        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(500, HttpClient.download(new HttpRequest(url("/f"), null, null, null), dir.getPath(), "g", null).statusCode);
        HttpResponse failed = HttpClient.download(new HttpRequest(url("/f").replace("https:", "http:"), null, null, null), dir.getPath(), "g", null);
        assertEquals(701, failed.statusCode);
    }
}
