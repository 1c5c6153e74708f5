package com.calnovo.pack;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import stepplugin.CalnoVoPlugin;
import stubs.Device;
import stubs.PlayStoreReferrer;
import testutil.Await;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MethodChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private FlutterEngine.Reply call(String method, Object arguments) {
        return activity.getFlutterEngine().callFromDart("walk_city_plugin/methods", method, arguments);
    }

    private Map<?, ?> steps() {
        return (Map<?, ?>) call("getCalnoVoStepData", null).value;
    }

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startAnswersTheChannelAndReadsTheReferrer() {
        PlayStoreReferrer.install(app, "utm_source=test");
        start();
        Await.until(() -> "utm_source=test".equals(call("getGoogleReferData", null).value));
        assertTrue(call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void stepsComeFromTheCounterServiceWithTheUserInfo() {
        Device.addStepCounter(app);
        start();
        assertEquals(0L, steps().get("steps"));
        Device.startRequestedStepService(app);
        Device.stepCounterReads(app, 1000);
        Device.stepCounterReads(app, 1250);
        assertNull(call("updateUserInfo", Collections.singletonMap("name", "Ann")).value);

        Map<?, ?> data = steps();
        assertEquals(250L, data.get("steps"));
        assertEquals("{\"name\":\"Ann\"}", data.get("userInfo"));
        assertEquals(Boolean.FALSE, call("checkIsDifferentDay", null).value);

        assertFalse(call("stopService", null).answered);
        assertEquals("stepplugin.StepCounterService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("NullPointerException", call("updateUserInfo", null).errorCode);
    }

    @Test
    public void newDayStartsTheCountAtZero() {
        app.getSharedPreferences("calnovo_steps", 0).edit().putString("day", "2000-01-01")
                .putLong("baseline", 100).putLong("last", 400).apply();
        start();
        assertEquals(Boolean.TRUE, call("checkIsDifferentDay", null).value);
        assertEquals(Boolean.FALSE, call("checkIsDifferentDay", null).value);
        assertEquals(0L, steps().get("steps"));
    }

    @Test
    public void activityPermissionAnswersTrueOrFalse() {
        start();
        FlutterEngine.Reply granted = call("requestActivityPermission", null);
        assertFalse(granted.answered);
        Device.answerPermissions(activity, true);
        assertEquals(Boolean.TRUE, granted.value);
        assertEquals(Boolean.TRUE, call("requestActivityPermission", null).value);

        shadowOf(app).denyPermissions(android.Manifest.permission.ACTIVITY_RECOGNITION);
        FlutterEngine.Reply denied = call("requestActivityPermission", null);
        Device.answerPermissions(activity, false);
        assertEquals(Boolean.FALSE, denied.value);
    }

    @Test
    public void linksAndSettingsOpenActivities() {
        start();
        assertEquals(0, call("openProtectApp", null).value);
        assertEquals("com.google.android.gms.security.settings.VerifyAppsSettingsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, call("follow", Collections.singletonMap("link", "https://calnovo.example/a")).value);
        assertEquals("https://calnovo.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(-1, call("follow", "https://calnovo.example/a").value);
        assertEquals(-1, call("follow", Collections.singletonMap("link", 5)).value);

        call("openAppSettings", null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.calnovo.pack", settings.getDataString());
    }

    @Test
    public void withoutAnActivityTheActivityCallsFail() {
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new CalnoVoPlugin());
        assertEquals(-1, engine.callFromDart("walk_city_plugin/methods", "openProtectApp", null).value);
        assertEquals("Exception", engine.callFromDart("walk_city_plugin/methods", "requestActivityPermission", null).errorCode);
    }

    @Test
    public void proxyNeedsAHostAndAPort() {
        start();
        assertEquals(Boolean.FALSE, call("isUsingProxy", null).value);
        System.setProperty("http.proxyHost", "proxy.local");
        System.setProperty("http.proxyPort", "8080");
        assertEquals(Boolean.TRUE, call("isUsingProxy", null).value);
        System.clearProperty("http.proxyHost");
        assertEquals("NullPointerException", call("isUsingProxy", null).errorCode);
    }
}
