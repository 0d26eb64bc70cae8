/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves. It joins the
 * camera source, the preview and the stream client: the encoder is a device part, so preparing
 * only checks and keeps the sizes and bitrates, and the client sends filler bytes at that bitrate.
 */
package com.pedro.library.generic;

import android.content.Context;
import android.view.SurfaceView;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.util.StreamClient;
import com.pedro.library.view.GlStreamInterface;

/**
 * Only the bitrates are kept. prepareVideo and prepareAudio ignore every other argument, and
 * startPreview ignores the view and autoHandle, so nothing is drawn. The library's GenericStream
 * instead configures encoders and renders the camera into the view.
 */
public class GenericStream {
    private final ConnectChecker connectChecker;
    private final Camera2Source videoSource;
    private final GlStreamInterface glInterface = new GlStreamInterface();
    private final StreamClient streamClient;
    private volatile int videoBitrate;
    private volatile int audioBitrate;
    private boolean onPreview;
    private boolean streaming;

    public GenericStream(Context context, ConnectChecker connectChecker) {
        this.connectChecker = connectChecker;
        videoSource = new Camera2Source(context);
        streamClient = new StreamClient(connectChecker, () -> videoBitrate + audioBitrate);
    }

    public GlStreamInterface getGlInterface() { return glInterface; }

    public VideoSource getVideoSource() { return videoSource; }

    public StreamClient getStreamClient() { return streamClient; }

    public boolean isOnPreview() { return onPreview; }

    public boolean isStreaming() { return streaming; }

    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation) {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) {
            throw new IllegalArgumentException("Invalid video size, bitrate or fps");
        }
        videoBitrate = bitrate;
        return true;
    }

    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate) {
        if (sampleRate <= 0 || bitrate <= 0) {
            throw new IllegalArgumentException("Invalid audio sample rate or bitrate");
        }
        audioBitrate = bitrate;
        return true;
    }

    public void startPreview(SurfaceView view, boolean autoHandle) {
        onPreview = true;
        if (!videoSource.isRunning()) videoSource.start();
    }

    /** The camera keeps running while streaming. */
    public void stopPreview() {
        onPreview = false;
        if (!streaming) videoSource.stop();
    }

    public void startStream(String url) {
        streaming = true;
        streamClient.connect(url, 0);
    }

    public void stopStream() {
        streaming = false;
        streamClient.disconnect();
        if (!onPreview) videoSource.stop();
        connectChecker.onDisconnect();
    }

    public void release() {
        if (streaming) stopStream();
        stopPreview();
    }

    public void setVideoBitrateOnFly(int bitrate) { videoBitrate = bitrate; }
}
