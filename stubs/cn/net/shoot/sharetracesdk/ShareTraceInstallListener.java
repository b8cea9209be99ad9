// Stand-in for the ShareTrace install-attribution SDK (not served by any reachable registry).
package cn.net.shoot.sharetracesdk;

public interface ShareTraceInstallListener {
    void onError(int code, String message);

    void onInstall(AppData appData);
}
