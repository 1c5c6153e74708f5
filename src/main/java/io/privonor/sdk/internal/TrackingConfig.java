package io.privonor.sdk.internal;

import java.util.concurrent.TimeUnit;

final class TrackingConfig {
    /**
     * The unit of the tracking periods, which are given in milliseconds.
     */
    static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;

    /**
     * Time between two scheduled tracking runs.
     */
    static final long RUN_INTERVAL = 15 * 60 * 1000L;
}
