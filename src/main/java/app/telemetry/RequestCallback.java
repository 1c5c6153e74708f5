/*
 * Two-method interface: callers must implement both outcomes, so no lambda fits.
 */
package app.telemetry;

/**
 * Receives the outcome of HttpClient.executeAsync on the main thread.
 */
public interface RequestCallback {
    void onSuccess(HttpResponse response);

    void onError(Exception exception);
}
