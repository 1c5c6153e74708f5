// Stand-in for Play Store's install-referrer service (a device service that can't be had here):
// under Robolectric it installs a Play Store package and binds the referrer service that
// InstallReferrerClient asks for, answering the referrer the run gives.
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import static org.robolectric.Shadows.shadowOf;

public final class PlayStoreReferrer {
    private static final ComponentName SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    public static void install(Application application, String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = SERVICE.getPackageName();
        store.versionCode = 80837300;
        shadowOf(application.getPackageManager()).installPackage(store);

        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(SERVICE);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = SERVICE.getPackageName();
        resolve.serviceInfo.name = SERVICE.getClassName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolve);

        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        // The request is ignored, and the click and install-begin times are fixed
                        // at 1 and 2 seconds. Play Store reports the install's real times.
                        answer.putLong("referrer_click_timestamp_seconds", 1);
                        answer.putLong("install_begin_timestamp_seconds", 2);
                        answer.putBoolean("google_play_instant", false);
                        return answer;
                    }
                });
    }
}
