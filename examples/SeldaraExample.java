import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.offerwall.Offerwall;
import com.seldara.android.internal.offerwall.OfferwallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import n2.OfferwallCallback;
import n2.SeldaRa;
import stubs.SeldaraBackend;
import testutil.Await;

import static org.robolectric.Shadows.shadowOf;

/**
 * The offer-wall SDK's example, with the ad-service stand-in: set up, start a session, open the
 * offer wall, click an offer, let the completion poll run, close. The run plays the WebView's page.
 * Run: mvn -q test -Dtest=SeldaraExample
 */
@RunWith(RobolectricTestRunner.class)
public class SeldaraExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Callbacks may be added while Await reads the list, so a copy-on-write list is used.
        List<String> callbacks = new CopyOnWriteArrayList<>();
        try (SeldaraBackend backend = new SeldaraBackend().pointAppAt(app)) {
            Offerwall wall = RealGem.init(app).getOfferWall();
            SeldaRa.get().registerOfferwallCallback(new OfferwallCallback() {
                @Override public void onOfferwallLoadingStarted() { callbacks.add("loading started"); }
                @Override public void onOfferwallLoadingFinished() { callbacks.add("loading finished"); }
                @Override public void onOfferwallRewardReceived(int reward) { callbacks.add("reward " + reward); }
                @Override public void onOfferwallClosed() { callbacks.add("closed"); }
            });
            Robolectric.buildActivity(Activity.class).setup();
            Await.until(wall::isReady);

            OfferwallActivity.start(app);
            // getNextStartedActivity hands over the intent that start issued, so the activity is
            // built with its extras.
            Activity activity = Robolectric.buildActivity(OfferwallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // The page is taken as the first child of the content view.
            WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            Await.until(() -> shadowOf(page).getLastLoadedUrl() != null);
            String url = shadowOf(page).getLastLoadedUrl();
            // Start, progress 100, then finish: the order in which a WebView reports a full load.
            shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
            shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
            shadowOf(page).getWebViewClient().onPageFinished(page, url);

            // The salt comes from this page's URL, so the click URL built by the backend belongs
            // to this session.
            String salt = Uri.parse(url).getQueryParameter("salt");
            // Uri.encode keeps the JSON's quotes and braces intact inside the URL.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "seldara://" + Uri.encode(
                    "{\"type\":\"open_play_store\",\"app_id\":\"com.example.game\",\"url\":\"" + backend.clickUrl(salt) + "\"}"));
            Await.until(() -> !backend.matching("/click").isEmpty());
            // Runs main-looper tasks due within the next 20 seconds without waiting in real time,
            // which lets the completion poll fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            // The reward must equal SeldaraBackend.AMOUNT for the wait to end.
            Await.until(() -> callbacks.contains("reward " + SeldaraBackend.AMOUNT));
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "seldara://close");

            System.out.println("Callbacks: " + callbacks);
            System.out.println("Ad service stand-in saw:");
            for (String request : backend.received) {
                System.out.println("  " + request);
            }
        }
    }
}
