// Stand-in for the offer-wall SDK's ad service (a server that can't be had here), on this
// machine. It answers session, wallopen, statuscheck, wall and checkforoffercompletion, and counts
// a followed click URL (click?salt=...) as the offer done for that salt: that salt's completion
// check then gets a reward signed with the key whose public half MessageVerifier holds, the same
// signed reward on every poll for that salt.
package stubs;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class SeldaraBackend extends Recorder implements AutoCloseable {
    private static final String PRIVATE_KEY =
            "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCD+2zUZsuUGdgmc30vaxB9kWCxVEVa0wPJKbsRxEXc/ZQ==";
    public static final String USER = "user-1";
    public static final long CAMPAIGN = 7;
    public static final int AMOUNT = 50;

    private final MockWebServer server = new MockWebServer();
    private final Set<String> clickedSalts = ConcurrentHashMap.newKeySet();
    private final Map<String, String> rewards = new ConcurrentHashMap<>();

    public SeldaraBackend() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = answer(request.getRequestUrl());
                // Recorded once answered, so a test that has seen a click sees its offer done.
                record(request);
                return response;
            }

            private MockResponse answer(HttpUrl url) {
                String salt = url.queryParameter("salt");
                switch (url.pathSegments().get(0)) {
                    case "session":
                        return json("{\"status\":\"success\",\"data\":{}}");
                    case "wallopen":
                        return new MockResponse();
                    case "statuscheck":
                        return json("{\"status\":\"success\",\"data\":true}");
                    case "wall":
                        return new MockResponse().setBody("<html><body>Offers</body></html>");
                    case "click":
                        clickedSalts.add(salt);
                        return new MockResponse();
                    case "checkforoffercompletion":
                        return json(clickedSalts.contains(salt)
                                ? "{\"status\":\"success\",\"data\":" + rewards.computeIfAbsent(salt, SeldaraBackend::rewardJson) + "}"
                                : "{\"status\":\"success\",\"data\":{\"completed\":false}}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** A completed reward for this salt, signed as the real service signs it. */
    public static String rewardJson(String salt) {
        return "{\"type\":\"reward\",\"completed\":true,\"user\":\"" + USER + "\",\"campaign_id\":" + CAMPAIGN
                + ",\"amount\":" + AMOUNT + ",\"signature\":\"" + sign(USER + CAMPAIGN + AMOUNT + salt) + "\"}";
    }

    public static String sign(String message) {
        try {
            PrivateKey key = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key);
            signer.update(message.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return server.url("/").toString();
    }

    /** The click URL an offer on the wall for this salt leads to. */
    public String clickUrl(String salt) {
        return server.url("/click").newBuilder().addQueryParameter("salt", salt).build().toString();
    }

    /** Points the app's setting "seldara.base_url" at this server. */
    public SeldaraBackend pointAppAt(Context context) {
        PrivonorBackend.metaData(context).putString("seldara.base_url", baseUrl());
        return this;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
