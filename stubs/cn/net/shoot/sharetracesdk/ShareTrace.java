// Stand-in for the ShareTrace install-attribution SDK (not served by any reachable registry): the
// install parameters are the text on the device's clipboard, such as "userId=5", as a shared link
// leaves them; with none it reports onError.
package cn.net.shoot.sharetracesdk;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ShareTrace {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static void getInstallTrace(ShareTraceInstallListener listener) {
        if (application == null) {
            listener.onError(-1, "ShareTrace is not initialized");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (text == null || text.length() == 0) {
            listener.onError(-2, "no install params");
        } else {
            listener.onInstall(new AppData(text.toString()));
        }
    }
}
