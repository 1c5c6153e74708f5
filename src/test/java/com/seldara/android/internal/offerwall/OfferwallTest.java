/*
 * Drives the offerwall end to end under Robolectric against a local stub backend. Each test
 * initializes the SDK, records every callback as a string in the shared events list, waits for the
 * wall to report ready, then starts OfferwallActivity and calls its WebView clients directly to
 * simulate page loads, link taps, errors and file picking. Assertions read the wall's state and
 * error, the ordered event strings, the intents the activity starts and the requests the stub
 * logged. Network changes are faked through the shadowed ConnectivityManager plus a connectivity
 * broadcast, and timed polling is stepped by advancing the paused main looper.
 */
package com.seldara.android.internal.offerwall;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.transport.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import n2.OfferwallCallback;
import n2.SeldaRa;
import okhttp3.Request;
import stubs.PrivonorBackend;
import stubs.SeldaraBackend;
import testutil.Await;
import testutil.Fresh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks can arrive off the test thread while Await polls this list, so it must tolerate
     * concurrent reads and appends; tests compare it in order or count entries in it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private SeldaraBackend backend;
    private Offerwall wall;

    @Before
    public void setUp() throws Exception {
        Fresh.seldaraInternet();
        // Every request assertion below reads this stub's log through matching(...), so it must
        // exist before init() makes the first SDK call.
        backend = new SeldaraBackend().pointAppAt(app);
    }

    @After
    public void tearDown() throws Exception {
        // Closed after every test, so each test gets its own backend and an empty request log.
        backend.close();
    }

    /**
     * The wall is taken from init before the callback is registered, so any event fired in between
     * is not recorded; tests that compare the full events list rely on loading not having started
     * by then.
     */
    private void init() {
        wall = RealGem.init(app).getOfferWall();
        SeldaRa.get().registerOfferwallCallback(new OfferwallCallback() {
            @Override public void onOfferwallLoadingStarted() { events.add("started"); }
            @Override public void onOfferwallLoadingFinished() { events.add("finished"); }
            @Override public void onOfferwallLoadingFailed(String reason) { events.add("failed:" + reason); }
            @Override public void onOfferwallRewardReceived(int reward) { events.add("reward:" + reward); }
            @Override public void onOfferwallClosed() { events.add("closed"); }
        });
        Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * start() only records the intent on the shadow application; the activity is built from that
     * recorded intent so it sees exactly the extras start() put there.
     */
    private OfferwallActivity open() {
        OfferwallActivity.start(app);
        return Robolectric.buildActivity(OfferwallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Sets the SDK up, waits for a ready wall and opens it. */
    private OfferwallActivity openReadyWall() {
        init();
        Await.until(wall::isReady);
        return open();
    }

    /**
     * Assumes the WebView is the first child of the content view; wrapping it in another layout
     * would make this cast throw.
     */
    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Waits until the activity has loaded a URL, then returns its salt query parameter, which
     * tests reuse to build click and reward actions tied to this page load.
     */
    private static String salt(WebView webView) {
        Await.until(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("salt");
    }

    /**
     * Calls the client's URL hook directly: true means the client handled the URL itself, false
     * lets the WebView load it.
     */
    private static boolean link(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static String action(String json) {
        return "seldara://" + Uri.encode(json);
    }

    private String playStoreClick(String salt) {
        return action("{\"type\":\"open_play_store\",\"app_id\":\"com.example.game\",\"url\":\"" + backend.clickUrl(salt) + "\"}");
    }

    /**
     * Sets both the stored and the active network info and also broadcasts CONNECTIVITY_ACTION, so
     * code that reacts to the broadcast and code that queries the manager see the same state.
     */
    private static void setNetwork(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(manager).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void sessionMakesTheWallReadyAndConnectivityMovesIt() {
        init();
        Await.until(wall::isReady);
        // The session request must carry appid=1 before the wall counts as ready.
        assertTrue(backend.matching("/session?").get(0).contains("appid=1"));

        setNetwork(NetworkInfo.State.DISCONNECTED);
        // Losing the network moves the wall to state -2 with the exact error message below;
        // reconnecting brings it back to ready without a new init.
        Await.until(() -> wall.getState() == -2);
        assertEquals("No internet connectivity", wall.getError().getMessage());
        setNetwork(NetworkInfo.State.CONNECTED);
        Await.until(wall::isReady);
    }

    @Test
    public void disabledWallDoesNotOpen() {
        // With the meta-data flag false the wall settles in state -1 and the activity finishes as
        // soon as it is created.
        PrivonorBackend.metaData(app).putBoolean("seldara.offerwall_enabled", false);
        init();
        Await.until(() -> wall.getState() == -1);
        assertTrue(open().isFinishing());
    }

    @Test
    public void offlineWallIsNotReady() {
        // No active network before init, so the wall never becomes ready and opening it finishes
        // at once.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        init();
        Await.until(() -> wall.getState() == -2);
        assertTrue(open().isFinishing());
    }

    @Test
    public void openLoadsTheWallAndPassesPageEventsOn() {
        OfferwallActivity activity = openReadyWall();
        WebView webView = webView(activity);
        String salt = salt(webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The exact parameter order is asserted, so reordering the wall URL's query parameters
        // breaks this test.
        assertTrue(url, url.startsWith(backend.baseUrl() + "wall?salt=" + salt + "&location=sdk&ad_tracking_enabled=false&appid=1"));
        // Ad tracking is reported as disabled, and with it no gaid parameter is sent.
        assertFalse(url.contains("gaid="));
        Await.until(() -> !backend.matching("/wallopen").isEmpty());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        // Mid-load, after a progress of 50, the wall reports state 5.
        assertEquals(5, wall.getState());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(link(webView, "seldara://close"));
        assertTrue(activity.isFinishing());
        // Page start, page finish and the close link each yield one event, in this order and with
        // nothing between them.
        assertEquals(List.of("started", "finished", "closed"), events);

        // A second open reuses the same wall and events list; a load error with code -2 yields a
        // failed event carrying the description and puts the wall back in state -2.
        WebView second = webView(open());
        shadowOf(second).getWebChromeClient().onProgressChanged(second, 10);
        shadowOf(second).getWebViewClient().onReceivedError(second, -2, "net down", url);
        assertEquals("failed:net down", events.get(events.size() - 1));
        assertEquals(-2, wall.getState());
    }

    @Test
    public void pageActionsReachThePresenterAndRewardsAreVerifiedOnce() {
        OfferwallActivity activity = openReadyWall();
        WebView webView = webView(activity);
        String salt = salt(webView);

        // open_browser is handled by the client and starts an activity whose data is exactly the
        // click URL.
        assertTrue(link(webView, action("{\"type\":\"open_browser\",\"url\":\"" + backend.clickUrl(salt) + "\"}")));
        assertEquals(backend.clickUrl(salt), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(link(webView, playStoreClick(salt)));
        // open_play_store opens the market URL built from app_id, and the click URL is still
        // requested from the backend.
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        Await.until(() -> !backend.matching("/click?salt=" + salt).isEmpty());

        String reward = action(SeldaraBackend.rewardJson(salt));
        assertTrue(link(webView, reward));
        assertTrue(link(webView, reward));
        assertTrue(link(webView, action(SeldaraBackend.rewardJson("other-salt"))));
        // The same reward sent twice and a reward for another salt together yield exactly one
        // reward event, so duplicates and foreign salts are both dropped.
        assertEquals(1, Collections.frequency(events, "reward:" + SeldaraBackend.AMOUNT));

        // An https link is handled by the client and handed to an outside activity.
        assertTrue(link(webView, "https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        // This second https URL returns false, so the WebView loads it itself instead of handing
        // it off.
        assertFalse(link(webView, "https://adunits.seldara.com/offer"));
    }

    private int completionChecks() {
        return backend.matching("/checkforoffercompletion").size();
    }

    /** Retrofit answers on its own thread here: waits until the checker has handled the last reply and queued its next poll. */
    private static void awaitQueuedPoll() {
        // The main looper is paused, so a non-zero next task time means the checker has posted its
        // next poll; zero means nothing is queued yet.
        Await.until(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs every delayed task that falls due
        // within the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void completionIsPolledWhileClickedAndOpenOrJustClosed() {
        WebView webView = webView(openReadyWall());
        String salt = salt(webView);
        // Opening the wall makes exactly one completion check, and 60 idle seconds without a click
        // add no further check.
        Await.until(() -> completionChecks() == 1);
        idle(60);
        assertEquals("no poll before a click", 1, completionChecks());

        link(webView, playStoreClick(salt));
        Await.until(() -> !backend.matching("/click?salt=" + salt).isEmpty());
        // After a click, 20 seconds of idling are enough for a poll whose reply carries the
        // reward.
        idle(20);
        Await.until(() -> events.contains("reward:" + SeldaraBackend.AMOUNT));
        awaitQueuedPoll();

        link(webView, "seldara://close");
        // After close, no check is made in the next 20 seconds but one more arrives within the
        // following 40, so polling continues for a while after the wall is closed.
        int checks = completionChecks();
        idle(20);
        assertEquals(checks, completionChecks());
        idle(40);
        Await.until(() -> completionChecks() == checks + 1);
        awaitQueuedPoll();
        // The later poll's reply does not pay the same reward a second time.
        assertEquals(1, Collections.frequency(events, "reward:" + SeldaraBackend.AMOUNT));
    }

    @Test
    public void sdkParametersGoOnlyOnRequestsUnderTheBaseUrl() throws Exception {
        init();
        Transport transport = RealGem.get().getTransport();
        transport.addOptionalFields(Collections.singletonMap("campaign", "spring"));
        List<Request> seen = new CopyOnWriteArrayList<>();
        transport.setHttpInterceptor(chain -> {
            seen.add(chain.request());
            return chain.proceed(chain.request());
        });

        // A click URL is followed even before anything else has built the Retrofit service.
        new Transport(app, () -> "s", transport.getBaseUrl())
                .followRedirects(backend.clickUrl("s").replace("localhost", "127.0.0.1"));
        // Only this transport carries the interceptor, so the two recorded requests are this
        // status check and the redirect follow below, in that order.
        transport.getRetrofitService().checkStatus("1,2").execute();
        transport.followRedirects(backend.clickUrl("s").replace("localhost", "127.0.0.1"));

        Await.until(() -> seen.size() == 2);
        // The status check under the base URL carries the optional field, the ad tracking flag and
        // a User-Agent header.
        assertEquals("spring", seen.get(0).url().queryParameter("campaign"));
        assertEquals("false", seen.get(0).url().queryParameter("ad_tracking_enabled"));
        assertNotNull(seen.get(0).header("User-Agent"));
        // The request outside the base URL gets no appid.
        assertNull(seen.get(1).url().queryParameter("appid"));
    }

    @Test
    public void fileChooserAndBackNavigation() {
        OfferwallActivity activity = openReadyWall();
        WebView webView = webView(activity);
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };

        // Returning true claims the chooser; the result delivered to the activity must then reach
        // the callback as the chosen URI.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::set, params));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent();
        // The picked file comes as ClipData rather than as the intent's data, and the callback
        // still receives it as the first array element.
        chosen.setClipData(android.content.ClipData.newRawUri("", Uri.parse("content://files/1")));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, chosen);
        assertEquals(Uri.parse("content://files/1"), picked.get()[0]);

        shadowOf(webView).setCanGoBack(true);
        // While the WebView can go back, back steps it back once and keeps the activity open; once
        // it cannot, back finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
