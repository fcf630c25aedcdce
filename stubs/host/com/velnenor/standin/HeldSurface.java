/*
 * Host side of the stand-ins (tests and the start command only): a surface the host holds for the
 * app (the compositor's for a SurfaceView, the camera's for an ImageReader). It is valid until
 * released, also under native graphics, where a plain Surface has no native object and a
 * SurfaceTexture has no buffer queue on the host.
 */
package com.velnenor.standin;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public final class HeldSurface extends Surface {
    private volatile boolean mValid = true;

    public HeldSurface() {
    }

    public HeldSurface(SurfaceTexture texture) {
        super(texture);
    }

    @Override
    public boolean isValid() {
        return mValid;
    }

    @Override
    public void release() {
        mValid = false;
        super.release();
    }
}
