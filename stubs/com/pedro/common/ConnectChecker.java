/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves: the callbacks
 * a stream client sends about its connection, all from the client's own thread.
 */
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
    void onStreamingStats(StreamingStatsReport report);
}
