/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves: one report of
 * what the stream client really wrote in the last period, and how far it is behind the bitrate it
 * should send.
 */
package com.pedro.common;

public class StreamingStatsReport {
    private final long smoothedBitrate;
    private final long queuedBytes;

    public StreamingStatsReport(long smoothedBitrate, long queuedBytes) {
        this.smoothedBitrate = smoothedBitrate;
        this.queuedBytes = queuedBytes;
    }

    /** Bits per second written, averaged over the last reports. */
    public long getSmoothedBitrate() { return smoothedBitrate; }

    /** Bytes owed to the wire that could not be written yet. */
    public long getQueuedBytes() { return queuedBytes; }
}
