/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves. The renderer is
 * a device part: this only keeps how the preview would be oriented and fitted.
 */
package com.pedro.library.view;

import com.pedro.encoder.utils.gl.AspectRatioMode;

public class GlStreamInterface {
    private boolean autoHandleOrientation;
    private AspectRatioMode aspectRatioMode = AspectRatioMode.Adjust;

    public void setAutoHandleOrientation(boolean autoHandleOrientation) {
        this.autoHandleOrientation = autoHandleOrientation;
    }

    public void setAspectRatioMode(AspectRatioMode aspectRatioMode) {
        this.aspectRatioMode = aspectRatioMode;
    }
}
