/*
 * Receives the result of a Wi-Fi Direct connect request for a P2pConnectionManager. Both outcomes
 * clear the manager's in-flight flag, log and record a stage, then schedule follow-up work on the
 * manager's handler. On success that is an immediate wait for an assigned IP; on failure it is a
 * connect retry after 900 ms.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.manager.p2p;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * 向指定 TV 发起 P2P 连接请求的结果监听器。
 */
public final class ConnectRequestListener implements WifiP2pManager.ActionListener {
    public final P2pConnectionManager manager;

    public ConnectRequestListener(P2pConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess() {
        P2pConnectionManager.setConnectRequestInFlight(manager, false);
        P2pConnectionManager.log(manager, "debug-p2p-tv | connect_request | success");
        P2pConnectionManager.recordStage(manager, "connect_success_callback");
        P2pConnectionManager.log(manager, "已向指定 TV 发起连接请求，等待分配 IP...");
        P2pConnectionManager.getHandler(manager).post(P2pConnectionManager.getAwaitIpRunnable(manager));
    }

    @Override
    public void onFailure(int reason) {
        P2pConnectionManager.setConnectRequestInFlight(manager, false);
        P2pConnectionManager.log(manager, "debug-p2p-tv | connect_request | failure=" + reason);
        P2pConnectionManager.recordStage(manager, "connect_failure_" + reason);
        P2pConnectionManager.log(manager, "连接指定 TV 失败(reason=" + reason + ")，继续重试...");
        // The failure reason is only logged and recorded. Each failure schedules another retry.
        P2pConnectionManager.getHandler(manager).postDelayed(P2pConnectionManager.getConnectRetryRunnable(manager), 900L);
    }
}
