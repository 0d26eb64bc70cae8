/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves. The renderer is
 * a device part and nothing here draws, so how the preview would be oriented and fitted is taken
 * and dropped.
 */
package com.pedro.library.view;

import com.pedro.encoder.utils.gl.AspectRatioMode;

public class GlStreamInterface {
    public void setAutoHandleOrientation(boolean autoHandleOrientation) {}

    public void setAspectRatioMode(AspectRatioMode aspectRatioMode) {}
}
