/*
 * Generic callback that receives either a computed value or the exception that stopped it.
 */
package app.telemetry;

public interface ResultCallback<T> {
    void onSuccess(T value);
    void onError(Exception exception);
}
