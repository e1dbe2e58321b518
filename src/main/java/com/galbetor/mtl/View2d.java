/*
 * Software-rendered view that keeps an ARGB_8888 bitmap matching the surface size, exposed through
 * Metal.getBitmap and copied to the screen by blit(). surfaceCreated stores the holder and sizes
 * the bitmap, and the first time it also starts a Metal thread bound to this view. Later size
 * changes recreate the bitmap and send codes 3 and 4 to the core. Touches and keys go to Metal
 * once it exists and are consumed before that.
 */
package com.galbetor.mtl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class View2d extends SurfaceView implements SurfaceHolder.Callback,View.OnTouchListener, View.OnKeyListener {
	
    private Main  main;
    private Metal mtl;
    
    private SurfaceHolder holder;

    public int getW() {return W;}
    public int getH() {return H;}
    public Bitmap getBitmap() {
    	return bitmap;
    }
    public int goFullscreen() {
    	return 0;
    }
    public void blit() {
        Canvas canvas=null;
    	try {
    		canvas=holder.lockCanvas(null);
    		canvas.drawBitmap(bitmap,0,0,null);
    	} finally{
    		// Unlocks only when a canvas was actually obtained.
    		if (canvas!=null) holder.unlockCanvasAndPost(canvas);
    	}
        // Each blit also refreshes Main's orientation code.
        main.checkrotation();
    }
    private Bitmap bitmap;
    private int    W;
    private int    H;
    private void checkbitmap() {
        // The bitmap is recreated on first use or on any size change. For example, going from
        // 480x800 to 800x480 allocates a new bitmap and sends code 3 with 800,480.
        if ((bitmap==null) || (W!=getWidth()) ||(H!=getHeight())) {
        	W=getWidth();
        	H=getHeight();
        	Main.Log("create bitmap "+W+"x"+H);
            bitmap=Bitmap.createBitmap(W,H,Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xffffc000);
            // On the first call from surfaceCreated, mtl is still null, so the initial size is
            // only held in W and H and is not sent.
            if (mtl!=null) {
                mtl.hwindowSend(3,W,H);
                mtl.hwindowSend(4,0,0);
            }
        }
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {
		Main.Log("surfaceChanged "+width+" x "+height);
		checkbitmap();
        main.checkrotation();
	}
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
		Main.Log("surfaceCreated");
		this.holder=holder;
	    checkbitmap();
        if (mtl==null) {
            mtl=new Metal(main,this,Assets.path0(),Config.code);
        	mtl.start();
        	// Code 4 is sent once the thread has started.
        	mtl.hwindowSend(4,0,0);
        }
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Main.Log("surfaceDestroyed");
	    this.holder=null;
	}
	public View2d(Main main) {
		super(main);
        this.main=main;
		holder=getHolder();
		holder.addCallback(this);
		setOnTouchListener(this);
        setFocusableInTouchMode(true);
        setOnKeyListener(this); 
        mtl=null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        // Before Metal exists, returning true consumes the event.
        return (mtl!=null?mtl.onTouch(event):true);
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return (mtl!=null?mtl.onKey(keyCode,event):true);
	}

}
