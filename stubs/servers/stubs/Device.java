// Stand-in for the phone (a device can't be had here): under Robolectric, the step-counter sensor
// and the service the app asked Android to start, and the user's answer to a permission request.
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

import stepplugin.StepCounterService;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    /** The phone has a step counter. */
    public static void addStepCounter(Application app) {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
    }

    /** Android starts the step service the app asked for. */
    public static void startRequestedStepService(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (StepCounterService.class.getName().equals(intent.getComponent().getClassName())) {
                // Only onCreate runs here. Android would then call onStartCommand with this
                // intent.
                Robolectric.buildService(StepCounterService.class, intent).create();
            }
        }
    }

    /** The step counter's reading: steps since the phone booted. */
    public static void stepCounterReads(Application app, float steps) {
        SensorManager manager = app.getSystemService(SensorManager.class);
        // The event time is fixed at 1. A real sensor reports the event's time in nanoseconds.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setValues(new float[]{steps})
                .setTimestamp(1).build());
    }

    /** The user answers the activity's last permission request. */
    public static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? 0 : -1);
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
