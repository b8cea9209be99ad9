// Stand-in for the Play Store's install-referrer service (a host app this machine lacks): the
// binder the real Install Referrer client (com.android.installreferrer 2.2) gets when it binds
// com.android.vending's GetInstallReferrerService. Built on the library's own AIDL stub, it answers
// the client's one call with the referrer a run hands it. A run registers it with the host.
package playstore;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class InstallReferrerService extends IGetInstallReferrerService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private final String referrer;

    public InstallReferrerService(String referrer) {
        this.referrer = referrer;
    }

    // The client's getInstallReferrer() call (obfuscated name "c"): in "package_name", out the
    // keys ReferrerDetails reads.
    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", 0L);
        answer.putLong("install_begin_timestamp_seconds", 0L);
        answer.putBoolean("google_play_instant", false);
        return answer;
    }
}
