/*
 * Single-method interface, so a lambda can serve as the listener.
 */
package app.telemetry;

/**
 * Told of each chunk that HttpClient.download writes; total is -1 when the length is unknown.
 */
public interface ProgressListener {
    void onProgress(int bytesRead, int total);
}
