/*
 * Lists every package the PackageManager reports and maps each package name to a PartnerAppInfo
 * holding its first-install and last-update times, for the installed-apps upload.
 */
package io.privonor.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The packages installed on the device, by package name.
 */
final class AppInstallMapper {
    Map<String, PartnerAppInfo> map(Context context) {
        Map<String, PartnerAppInfo> installed = new HashMap<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            // Package names are unique within the list, so each put adds a new entry. The times
            // are epoch milliseconds.
            installed.put(info.packageName, new PartnerAppInfo(info.packageName, info.firstInstallTime, info.lastUpdateTime));
        }
        return installed;
    }
}
