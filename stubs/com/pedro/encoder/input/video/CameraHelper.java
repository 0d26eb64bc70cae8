/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves: which way a
 * camera faces.
 */
package com.pedro.encoder.input.video;

public class CameraHelper {
    public enum Facing { BACK, FRONT }
}
