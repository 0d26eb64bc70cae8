/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves: a source of
 * video frames that the stream starts and stops.
 */
package com.pedro.encoder.input.sources.video;

public abstract class VideoSource {
    public abstract void start();
    public abstract void stop();
    public abstract boolean isRunning();
}
