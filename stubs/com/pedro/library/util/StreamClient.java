/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves. The media
 * protocols are not rebuilt, but the connection is real: rtmp:// and rtmps:// open a TCP socket to
 * the address's host and port (1935 and 443 by default), srt:// a UDP socket to host:port that
 * counts as connected once a datagram sent is answered. Connected, it writes filler bytes at the
 * prepared bitrate and reports once a second what it really wrote. Every callback comes from the
 * client's own thread; a stale connection, one that stopStream or a retry replaced, reports nothing.
 */
package com.pedro.library.util;

import com.pedro.common.ConnectChecker;
import com.pedro.common.StreamingStatsReport;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Locale;
import java.util.function.IntSupplier;

public class StreamClient {
    private static final int SRT_PAYLOAD = 1316;
    private static final int SRT_ANSWER_MS = 1500;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final long TICK_MS = 50;

    private final ConnectChecker connectChecker;
    private final IntSupplier bitrate;
    private int reTries;
    private String url;
    private int generation;
    private Closeable socket;

    public StreamClient(ConnectChecker connectChecker, IntSupplier bitrate) {
        this.connectChecker = connectChecker;
        this.bitrate = bitrate;
    }

    public synchronized void setReTries(int reTries) { this.reTries = reTries; }

    /** Uses one retry, if any is left: reconnects after the delay to the backup or the same url. */
    public synchronized boolean reTry(long delay, String reason, String backupUrl) {
        if (reTries <= 0) return false;
        reTries--;
        connect(backupUrl != null ? backupUrl : url, delay);
        return true;
    }

    /** Replaces any earlier connection with one to url, started after delay ms. */
    public synchronized void connect(String url, long delay) {
        disconnect();
        this.url = url;
        int own = generation;
        Thread thread = new Thread(() -> run(own, url, delay), "StreamClient");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void disconnect() {
        generation++;
        closeQuietly(socket);
        socket = null;
    }

    private synchronized boolean current(int own) { return own == generation; }

    private synchronized boolean keep(int own, Closeable opened) {
        if (own != generation) return false;
        socket = opened;
        return true;
    }

    private void run(int own, String url, long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        if (!current(own)) return;
        connectChecker.onConnectionStarted(url);
        URI uri;
        String scheme;
        int port;
        try {
            uri = new URI(url);
            scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            port = uri.getPort() != -1 ? uri.getPort()
                    : scheme.equals("rtmp") ? 1935 : scheme.equals("rtmps") ? 443 : -1;
            if (uri.getHost() == null || port == -1 || !scheme.matches("rtmps?|srt")) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            if (current(own)) connectChecker.onConnectionFailed("Endpoint malformed, should be: " + url);
            return;
        }
        Closeable opened = null;
        try {
            InetSocketAddress address = new InetSocketAddress(uri.getHost(), port);
            if (scheme.equals("srt")) {
                DatagramSocket udp = new DatagramSocket();
                opened = udp;
                udp.connect(address);
                udp.setSoTimeout(SRT_ANSWER_MS);
                udp.send(new DatagramPacket(new byte[SRT_PAYLOAD], SRT_PAYLOAD));
                udp.receive(new DatagramPacket(new byte[SRT_PAYLOAD], SRT_PAYLOAD));
            } else {
                Socket tcp = new Socket();
                opened = tcp;
                tcp.connect(address, CONNECT_TIMEOUT_MS);
            }
            if (!keep(own, opened)) {
                closeQuietly(opened);
                return;
            }
            connectChecker.onConnectionSuccess();
            send(own, opened);
        } catch (IOException e) {
            closeQuietly(opened);
            if (current(own)) {
                connectChecker.onConnectionFailed(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    /** Writes filler at the bitrate; queued is what the wire still owes, up to two seconds of it. */
    private void send(int own, Closeable opened) throws IOException {
        OutputStream tcp = opened instanceof Socket ? ((Socket) opened).getOutputStream() : null;
        byte[] filler = new byte[tcp != null ? 64 * 1024 : SRT_PAYLOAD];
        long queued = 0;
        long written = 0;
        long smoothed = -1;
        long last = System.nanoTime();
        long reportStart = last;
        while (current(own)) {
            long now = System.nanoTime();
            int bps = bitrate.getAsInt();
            queued = Math.min(queued + (long) bps * (now - last) / 8_000_000_000L, bps / 4L);
            last = now;
            while (queued >= filler.length || (tcp != null && queued > 0)) {
                int n = (int) Math.min(filler.length, queued);
                if (tcp != null) tcp.write(filler, 0, n);
                else ((DatagramSocket) opened).send(new DatagramPacket(filler, n));
                queued -= n;
                written += n;
            }
            if (now - reportStart >= 1_000_000_000L) {
                long measured = written * 8 * 1_000_000_000L / (now - reportStart);
                smoothed = smoothed < 0 ? measured : (smoothed + measured) / 2;
                if (!current(own)) return;
                connectChecker.onStreamingStats(new StreamingStatsReport(smoothed, queued));
                written = 0;
                reportStart = now;
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
