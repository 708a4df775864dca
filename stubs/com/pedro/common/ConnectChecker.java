// Stand-in for RootEncoder (com.pedro, not served by any registry): what a stream client reports of its connection.
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);

    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onDisconnect();

    void onAuthError();

    void onAuthSuccess();
}
