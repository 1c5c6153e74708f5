/*
 * A TrackedTask named "iac". Its background step only enqueues the check with
 * PrivonorPackageInstallReceiver and returns null, so the task has no result.
 */
package io.privonor.sdk.internal;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Queues a check of the installed partner apps off the main thread.
 */
final class InstalledAppsCheckTask extends TrackedTask {
    InstalledAppsCheckTask() {
        super("iac");
    }

    @Override
    protected Object doInBackground(@NonNull Context context) {
        PrivonorPackageInstallReceiver.enqueueCheck(context);
        return null;
    }
}
