/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves. Tunes the total
 * bitrate from the stream client's reports: a step down (never under the minimum) while more than
 * half a second of data waits to be sent, a step back up toward the maximum while it keeps up.
 */
package com.pedro.library.util;

import com.pedro.common.StreamingStatsReport;

public class QueueAwareBitrateAdapter {
    public interface Listener {
        void onBitrateAdapted(int bitrate);
    }

    private final int maxBitrate;
    private final int minBitrate;
    private final int step;
    private final Listener listener;
    private int bitrate;

    public QueueAwareBitrateAdapter(int maxBitrate, int minBitrate, Listener listener) {
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
        this.step = Math.max(1, maxBitrate / 10);
        this.listener = listener;
        this.bitrate = maxBitrate;
    }

    public synchronized void reset() { change(maxBitrate); }

    public synchronized void onStreamingStats(StreamingStatsReport report) {
        boolean behind = report.getQueuedBytes() * 8 > bitrate / 2;
        change(behind ? Math.max(minBitrate, bitrate - step) : Math.min(maxBitrate, bitrate + step));
    }

    private void change(int next) {
        if (next == bitrate) return;
        bitrate = next;
        listener.onBitrateAdapted(bitrate);
    }
}
