/*
 * A value holder for an installed package and its install and update times. It is serialised with
 * the key names the installed-apps request uses.
 */
package io.privonor.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app installed on the device, as the backend's installed-apps list takes it.
 */
final class PartnerAppInfo {
    final String packageName;
    final long installedAt;
    final long updatedAt;

    PartnerAppInfo(String packageName, long installedAt, long updatedAt) {
        this.packageName = packageName;
        this.installedAt = installedAt;
        this.updatedAt = updatedAt;
    }

    JSONObject toJson() throws JSONException {
        // Both epoch-millisecond times go through SdkUtils.formatDate, the same formatting used
        // for event times.
        return new JSONObject()
                .put("AppID", packageName)
                .put("InstalledAt", SdkUtils.formatDate(installedAt))
                .put("AppUpdatedAt", SdkUtils.formatDate(updatedAt));
    }
}
