/*
 * Renderer callbacks run on one daemon thread with a GL10 whose calls do nothing, unlike
 * GLSurfaceView, which makes an EGL context; onSurfaceCreated gets a null config, and pause,
 * resume, attach and surfaceDestroyed do nothing here.
 */
package com.galbetor.stubs;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for GLSurfaceView's GL thread and EGL surface, which die under Robolectric. A Robolectric shadow:
 * one thread plays the GL thread and runs the renderer's callbacks there, with a GL10 that draws nothing.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    private final ExecutorService glThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GLThread");
        thread.setDaemon(true);
        return thread;
    });
    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void requestRender() {
        glThread.execute(() -> renderer.onDrawFrame(GL));
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        glThread.execute(() -> renderer.onSurfaceCreated(GL, null));
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        glThread.execute(() -> {
            renderer.onSurfaceChanged(GL, w, h);
            renderer.onDrawFrame(GL);
        });
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void onAttachedToWindow() {
    }

    @Implementation
    protected void onDetachedFromWindow() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
