/*
 * RequestCallback that only writes the outcome to Logcat: success at debug level without response
 * details, errors at error level with the stack trace.
 */
package app.telemetry;

import android.util.Log;

final class LoggingRequestCallback implements RequestCallback {
    LoggingRequestCallback() {
    }

    @Override
    public final void onSuccess(HttpResponse response) {
        Log.d("TelemetrySentry", "Network request completed successfully");
    }

    @Override
    public final void onError(Exception exception) {
        Log.e("TelemetrySentry", "Network Request onError", exception);
    }
}
