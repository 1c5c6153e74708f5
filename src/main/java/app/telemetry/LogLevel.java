/*
 * Severity levels whose text form is the lowercase name, "fatal" or "error", whatever the device
 * locale.
 */
package app.telemetry;

import java.util.Locale;

public enum LogLevel {
    FATAL,
    ERROR;

    @Override
    public final String toString() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
