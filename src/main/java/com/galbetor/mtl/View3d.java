/*
 * OpenGL view that renders only on request and hands each frame to the native core. The core
 * thread calls requestDrawFrame, which waits until a GL surface exists, asks for a render and then
 * blocks on this object's monitor. The GL thread's Renderer sees request set and calls
 * drawFrameNotify, which draws through Metal and wakes the waiting thread. Frames drawn without a
 * request only clear the screen and send code 4. Size tracking and Metal startup follow View2d,
 * but without a bitmap.
 */
package com.galbetor.mtl;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class View3d extends GLSurfaceView implements SurfaceHolder.Callback,View.OnTouchListener, View.OnKeyListener {

	
    private boolean request;
    /**
     * Counts GL surface creations. It is written on the GL thread and polled by the core thread,
     * and 0 means no surface has been created yet. It is passed to drawFrame, so that call sees 2
     * after a second creation.
     */
    private volatile int refresh;
    
    private Main  main;
    private Metal mtl;
    
    private SurfaceHolder holder;

    public int getW() {return W;}
    public int getH() {return H;}
    
    private int    W;
    private int    H;
    private void checkbitmap() {
    	// W and H start at 0, so the first nonzero surface size is always recorded.
    	if ((W!=getWidth()) || (H!=getHeight())) {
    		W=getWidth();
    		H=getHeight();
    		Main.Log("checkbitmap "+W+"x"+H);
            if (mtl!=null) {
                mtl.hwindowSend(3,W,H);
                mtl.hwindowSend(4,0,0);
            }
    	}
    }
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
		// Calling super keeps GLSurfaceView's own handling of the new surface.
		super.surfaceCreated(holder);
		Main.Log("surfaceCreated");
	    checkbitmap();
        if (mtl==null) {
            mtl=new Metal(main,this,Assets.path0(),Config.code);
        	mtl.start();
        	mtl.hwindowSend(4,0,0);
        }
	}
	public View3d(Main main) {
		super(main);
        this.main     =main;
		holder        =getHolder();
		holder.addCallback(this);
		setOnTouchListener(this);
        setFocusableInTouchMode(true);
        setOnKeyListener(this);
        mtl     =null;
        H       =0;
        W       =0;
        refresh =0;
        request =false;
        setRenderer(new Renderer(this));
        // Frames are drawn only after requestRender, not continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        return (mtl!=null?mtl.onTouch(event):true);
    }
	@Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return (mtl!=null?mtl.onKey(keyCode,event):true);
	}

    // Called from the core thread: waits for a GL surface, then blocks until the renderer has drawn the frame.
    public synchronized int requestDrawFrame() {
    	int result;
    	request=true;
    	// Polls every 500 ms until onSurfaceCreated has run at least once.
    	while (refresh==0) {
    		Main.Log("sleep");
			try {
				Thread.sleep(500);
			} catch (Throwable e) {}
    	}
    	requestRender();
		try {
			// wait() releases the monitor so drawFrameNotify on the GL thread can enter. An
			// interrupt makes the call return -1.
			wait();
			result=0;
		} catch (Throwable t) {
			Main.Log("Wait exception "+t.getMessage());
			result=-1;
		}
    	return result;
    }
    public synchronized void drawFrameNotify() {
		mtl.drawFrame(W,H,refresh);
        // The notify comes after drawFrame returns, so the core thread resumes only once the frame
        // is drawn, when this method leaves the monitor.
        notify();
    	request=false;
    }
    
	private static class Renderer implements GLSurfaceView.Renderer {
		View3d view3d;
		public Renderer(View3d view3d) {
			this.view3d = view3d;
		}
		@Override
	    public void onDrawFrame(GL10 gl) {
	        view3d.main.checkrotation();
	        // Without a pending request, for example when the system itself asks for a redraw, the
	        // frame only clears to a fixed color and sends code 4.
	        if (view3d.request) view3d.drawFrameNotify();
	        else {
	        	gl.glClearColor(1.0f, 0.75f, 0.0f, 0.0f);
	        	gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	            if (view3d.mtl!=null) view3d.mtl.hwindowSend(4,0,0);
	        }
	    }
	    @Override
	    public void onSurfaceChanged(GL10 gl,int width,int height) {
			Main.Log("onSurfaceChanged "+width+" x "+height);
	        view3d.checkbitmap();
	        view3d.main.checkrotation();
	    }
	    @Override
	    public void onSurfaceCreated(GL10 gl,EGLConfig config) {
			Main.Log("onSurfaceCreated");
	        // A new GL surface raises the count, which lets a waiting requestDrawFrame continue.
	        view3d.refresh++;
	        view3d.main.checkrotation();
	    }
	}	
}
