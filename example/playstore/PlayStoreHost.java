package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;

/**
 * Installs a Play Store on Robolectric's phone: the com.android.vending package with a version
 * code, its install-referrer service, and the binder a bindService for it returns.
 */
public final class PlayStoreHost {
    /** The lowest Play Store version the Install Referrer client 2.2 accepts (8.3.73). */
    public static final int MIN_VERSION = 80837300;

    private PlayStoreHost() {
    }

    /**
     * Registers the package, then the service and its intent filter, then the binder; versionCode
     * is what the referrer client compares with MIN_VERSION.
     */
    public static void install(Application app, int versionCode, IBinder service) {
        PackageInfo info = new PackageInfo();
        info.packageName = InstallReferrerService.PACKAGE;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName name = new ComponentName(InstallReferrerService.PACKAGE, InstallReferrerService.SERVICE);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(InstallReferrerService.ACTION));
        // This intent must match the client's bind, action and component, for Robolectric to
        // return service.
        Intent bind = new Intent(InstallReferrerService.ACTION).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
    }
}
