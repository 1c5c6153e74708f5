/*
 * Contract for reporting exceptions with tags, extras and a severity; setExtras returns the logger
 * so calls can be chained.
 */
package app.telemetry;

import androidx.annotation.NonNull;

public interface Logger {
    void captureException(String tags, String action, Throwable throwable);

    void setTag(@NonNull String key, @NonNull String value);

    @NonNull
    Logger setExtras(ExtrasBuilder extrasBuilder);

    @NonNull
    ScopeContext getScope();

    void log(String process, String action, Throwable throwable, LogLevel level);
}
