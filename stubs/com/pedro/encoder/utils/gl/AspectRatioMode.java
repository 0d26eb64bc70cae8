/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves: how the
 * renderer fits the camera image into the preview.
 */
package com.pedro.encoder.utils.gl;

public enum AspectRatioMode { Adjust }
