/*
 * One-method callback. It is told only that a check has finished; no result is passed.
 */
package io.privonor.sdk.internal;

/**
 * Told when one queued install check has finished.
 */
interface InstallCallback {
    void onFinished();
}
