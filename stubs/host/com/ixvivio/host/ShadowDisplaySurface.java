// Part of the host stand-in: Robolectric's GLSurfaceView with a surface that can be drawn on.
// lockCanvas gives a canvas on a bitmap of the fixed size the view asks for, and each posted
// canvas becomes the frame the display shows (getShownFrame). Registered in robolectric.properties.
package com.ixvivio.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowDisplaySurface extends ShadowGLSurfaceView {
    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public Bitmap getShownFrame() {
        return holder.shown;
    }

    static class DisplayHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private int width, height;
        private Bitmap surface;
        private volatile Bitmap shown;

        @Override
        public synchronized void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public synchronized Canvas lockCanvas() {
            if (width <= 0 || height <= 0) {
                return null;
            }
            if (surface == null || surface.getWidth() != width || surface.getHeight() != height) {
                surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(surface);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            shown = surface.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
