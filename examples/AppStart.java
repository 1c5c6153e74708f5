/*
 * Drives MainActivity's method channel the way Dart would, one call per semicolon-separated entry,
 * and prints each reply. The referrer and the step-counter sensor are put in place before the
 * activity is built, so they exist from its first setup. The main looper is then idled so that
 * work posted during setup has run before the first call. Each call's text after the method name
 * is parsed as JSON and turned by plain into maps, lists and scalars before it crosses the
 * channel.
 */
import android.app.Application;

import com.calnovo.pack.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import stubs.Device;
import stubs.PlayStoreReferrer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: MainActivity under Robolectric with the engine, Play Store and device stand-ins,
 * then sends the method calls given, as Dart would, and prints each reply. Run:
 * mvn -q test -Dtest=AppStart -Dcalls='getCalnoVoStepData;updateUserInfo {"name":"Ann"}'
 * with, as wished, -Dreferrer=TEXT (Play Store's referrer), -Dsteps=N (steps the counter counts
 * once its service runs) and -Dpermission=granted|denied (the user's answer to a request).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String referrer = System.getProperty("referrer");
        // The referrer is installed only when -Dreferrer is given; otherwise the app finds none.
        if (referrer != null) {
            PlayStoreReferrer.install(app, referrer);
        }
        Device.addStepCounter(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs everything queued on the main looper during setup, so the channel handlers are
        // ready when the first call is sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String steps = System.getProperty("steps");
        // Guards the sensor readings below so they are fed once, even when getCalnoVoStepData
        // appears in several calls.
        boolean counting = false;

        // With no -Dcalls the run sends getGoogleReferData alone.
        for (String call : System.getProperty("calls", "getGoogleReferData").split(";")) {
            // The limit of 2 keeps a JSON argument with spaces whole: 'updateUserInfo
            // {"name":"Ann"}' gives the method updateUserInfo and the argument {"name":"Ann"}.
            String[] parts = call.trim().split(" ", 2);
            Object argument = parts.length > 1 ? plain(new JSONTokener(parts[1]).nextValue()) : null;
            FlutterEngine.Reply reply = activity.getFlutterEngine().callFromDart("walk_city_plugin/methods", parts[0], argument);
            // Called after every call, so a step service that the call asked to start is started
            // before the next call.
            Device.startRequestedStepService(app);
            if (steps != null && !counting && parts[0].equals("getCalnoVoStepData")) {
                counting = true;
                // Two cumulative readings whose difference is the step count: with -Dsteps=250 the
                // sensor reports 10000, then 10250.
                Device.stepCounterReads(app, 10_000);
                Device.stepCounterReads(app, 10_000 + Float.parseFloat(steps));
            }
            // Answers the permission dialog only while the request is still unanswered and
            // -Dpermission was given.
            if (!reply.answered && parts[0].equals("requestActivityPermission") && System.getProperty("permission") != null) {
                Device.answerPermissions(activity, "granted".equals(System.getProperty("permission")));
            }
            System.out.println(parts[0] + " -> " + (reply.answered ? reply : "no reply (this method sends none)"));
        }
    }

    /** JSON as the channel's codec hands it to Kotlin: maps, lists and plain values. */
    private static Object plain(Object json) throws Exception {
        // Recurses through objects and arrays, so nested JSON becomes nested maps and lists.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
