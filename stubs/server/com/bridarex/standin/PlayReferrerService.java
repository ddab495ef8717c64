package com.bridarex.standin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Play Store's install-referrer service: installs a Play Store package that
 * declares the service, and answers the app's bindService with the library's own AIDL stub, which
 * returns the referrer string that the run supplies.
 */
public final class PlayReferrerService extends IGetInstallReferrerService.Stub {
    static final String STORE = "com.android.vending";
    static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    static final ComponentName SERVICE =
        new ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private final String referrer;
    private final long installedAt = System.currentTimeMillis() / 1000;

    private PlayReferrerService(String referrer) {
        this.referrer = referrer;
    }

    /** Puts the Play Store (version 8.3.73 or later, as the client requires) and its service in place. */
    public static void install(String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.versionCode = 83_730_000;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = STORE;
        service.name = SERVICE.getClassName();
        service.exported = true;
        service.applicationInfo = store.applicationInfo;
        store.services = new ServiceInfo[] {service};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(ACTION).setComponent(SERVICE), SERVICE, new PlayReferrerService(referrer));
    }

    /** Answers getInstallReferrer with the keys ReferrerDetails reads. */
    @Override public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", installedAt - 60);
        details.putLong("install_begin_timestamp_seconds", installedAt);
        details.putBoolean("google_play_instant", false);
        return details;
    }
}
