package io.privonor.sdk.internal;

import android.content.Context;

/**
 * Readies the SDK for a tracking run started by the system: error reports first.
 */
final class TrackingInitializer {
    static void initialize(Context context) {
        CrashReporter.initialize(context.getApplicationContext());
    }
}
