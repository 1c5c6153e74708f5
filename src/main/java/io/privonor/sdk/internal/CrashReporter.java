/*
 * Holds one TelemetryLogger for the process, tagged sdk=privonor when created. It hands out Report
 * builders that collect a message, a throwable and extras. The logger is read only in send(), so a
 * report can be built before initialize but is dropped if sent before it.
 */
package io.privonor.sdk.internal;

import android.content.Context;

import app.telemetry.AndroidDeviceInfo;
import app.telemetry.ExtrasBuilder;
import app.telemetry.LogLevel;
import app.telemetry.TelemetryLogger;

/**
 * The SDK's error reports, sent through the telemetry library's Logger.
 */
final class CrashReporter {
    /**
     * Volatile so that send() on another thread sees the logger set by the synchronized
     * initialize.
     */
    private static volatile TelemetryLogger logger;

    /**
     * Sets up the telemetry Logger once per process.
     */
    static synchronized void initialize(Context context) {
        if (logger == null) {
            logger = new TelemetryLogger(new AndroidDeviceInfo(context));
            logger.setTag("sdk", "privonor");
        }
    }

    static Report create(String process) {
        return new Report(process);
    }

    static final class Report {
        private final String process;
        /**
         * A fresh ExtrasBuilder for each report, so extras never carry over between reports.
         */
        private final ExtrasBuilder extras = new ExtrasBuilder();
        private String message;
        private Throwable throwable;

        private Report(String process) {
            this.process = process;
        }

        Report withMessage(String message) {
            this.message = message;
            return this;
        }

        Report withThrowable(Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        Report putString(String key, String value) {
            extras.put(key, value);
            return this;
        }

        Report putBoolean(String key, boolean value) {
            extras.put(key, value);
            return this;
        }

        /**
         * Dropped, with a log line, until initialize has run.
         */
        void send() {
            TelemetryLogger reporter = logger;
            if (reporter == null) {
                Logger.warn("Pokemon", "CrashReporter not initialized, report dropped: " + message);
                return;
            }
            // Locked because setExtras changes the shared logger before log reads it. Without the
            // lock, two threads could log with each other's extras.
            synchronized (reporter) {
                reporter.setExtras(extras).log(process, message, throwable, LogLevel.ERROR);
            }
        }
    }
}
