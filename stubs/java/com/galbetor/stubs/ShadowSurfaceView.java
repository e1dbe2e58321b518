/*
 * Each lockCanvas gives a Canvas on a new bitmap that unlockCanvasAndPost never shows, getSurface
 * gives null, setFixedSize and setFormat are ignored and surfaceDestroyed is never called, unlike
 * Android's SurfaceView.
 */
package com.galbetor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * Stand-in for the display behind a SurfaceView, which Robolectric never creates. A Robolectric shadow:
 * its holder's lockCanvas gives a Canvas on a bitmap the view's size, and each layout calls the holder's
 * callbacks, surfaceCreated once the view has a size, then surfaceChanged, again whenever the size changes.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends ShadowView {

    @RealObject
    private SurfaceView surfaceView;
    private final List<SurfaceHolder.Callback> callbacks = new ArrayList<>();
    private int width;
    private int height;

    private final SurfaceHolder holder = new SurfaceHolder() {
        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(),
                    Bitmap.Config.ARGB_8888));
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void updateSurface() {
        int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        if (w == 0 || h == 0 || (w == width && h == height)) return;
        boolean created = width != 0;
        width = w;
        height = h;
        for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks)) {
            if (!created) callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
    }
}
