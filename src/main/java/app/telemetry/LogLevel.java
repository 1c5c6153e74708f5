package app.telemetry;

import java.util.Locale;

public enum LogLevel {
    FATAL,
    ERROR;

    @Override
    public final String toString() {
        String name = this.name();
        Locale locale = Locale.ROOT;
        return name.toLowerCase(locale);
    }
}
