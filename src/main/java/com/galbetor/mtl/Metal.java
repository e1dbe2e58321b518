/*
 * Runs the native core on its own thread and connects it to the Android side. run() starts the
 * core with the script path and the files directory. The native methods pass events and frames
 * into the core. The public Java methods report size, orientation and accelerometer values, toggle
 * the soft keyboard and push output to the view this object was built with. Each constructor sets
 * exactly one of view2d and view3d, and several methods branch on which one is non-null. The views
 * forward touches and keys here, where they become hwindowSend calls made of a numeric code and
 * two integers.
 */
package com.galbetor.mtl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Metal extends Thread {

    public native String stringFromJNI(String message);
    public native int    startCore(String filename,String dirname);
    public native int    hwindowSend(int code,int x,int y);
    public native int    drawFrame(int w,int h,int refresh);
    
    public Metal(Main main,View2d view2d,String filesPath,String code) {
    	this.main=main;
    	this.view2d=view2d;this.view3d=null;
		this.filesPath=filesPath;
    	this.code     =code;
    }
    public Metal(Main main,View3d view3d,String filesPath,String code) {
    	this.main=main;
    	this.view2d=null;this.view3d=view3d;
		this.filesPath=filesPath;
    	this.code     =code;
    }
    
    private Main main;
    private View currentView() {
    	return view2d!=null?view2d:view3d;
    }
    private View2d view2d;
    private View3d view3d;
	private String filesPath;
	private String code;
    
    public void run() {
        // With the current Config, the script path is the files directory followed by /dadman.mtl,
        // and the directory itself is passed separately.
        startCore(filesPath+"/"+code,filesPath);
    }
    public int setAccelerometer(float freq) {
    	main.setAccelerometer(freq);
    	return 0;
    }
    public float accGetX() {
    	return main.xacc;
    }
    public float accGetY() {
    	return main.yacc;
    }
    public float accGetZ() {
    	return main.zacc;
    }
    public int getWith() {
    	// Sizes come from the view's cached W and H, which stay 0 until that view has recorded a
    	// surface size.
    	return view2d!=null?view2d.getW():view3d.getW();
    }
    public int getHeight() {
    	return view2d!=null?view2d.getH():view3d.getH();
    }
    public int getOrientation() {
    	return main.getOrientation();
    }
    public int hideKeyboard() {
        InputMethodManager imm=(InputMethodManager)main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from whichever view is active, 2D or 3D.
        imm.hideSoftInputFromWindow(currentView().getWindowToken(), 0);
        return 0;
    }
    public int showKeyboard() {
        InputMethodManager imm=(InputMethodManager)main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(currentView().getWindowToken(), InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        currentView().requestFocus();
        return 0;
    }
    public Bitmap getBitmap() {
    	// Only the 2D view keeps a bitmap, so the 3D view gives null here.
    	return view2d!=null?view2d.getBitmap():null;
    }
    public int goFullscreen() {
    	return 0;
    }
    public int blit() {
    	if (view2d!=null) view2d.blit();
    	return 0;
    }
    public int requestDrawFrame() {
    	// A result of -1 means there is no GL view. Otherwise the call blocks until the renderer
    	// has drawn the frame.
    	return view3d!=null?view3d.requestDrawFrame():-1;    	
    }
	public boolean onTouch(MotionEvent event) {
		int action=event.getActionMasked();
		int x=(int)event.getX();
		int y=(int)event.getY();
		// When an extra finger goes down or up, the coordinates are taken from that finger rather
		// than from pointer 0. The action is then treated as a plain down or up.
		if ((action==MotionEvent.ACTION_POINTER_DOWN) ||
			(action==MotionEvent.ACTION_POINTER_UP)) {
			int index=event.getActionIndex();
			x=(int)event.getX(index);
			y=(int)event.getY(index);
		}
		
		if (action==MotionEvent.ACTION_POINTER_DOWN) action=MotionEvent.ACTION_DOWN;
		if (action==MotionEvent.ACTION_POINTER_UP  ) action=MotionEvent.ACTION_UP;
		
		// Code 7 is sent first, then code 8 once for each pointer with its position, leaving out
		// the lifted pointer on an up when its position equals x,y. Example: two fingers down and
		// the second lifted at (300,400) gives 7, then 8 for the first finger only, then 2 with
		// (300,400).
		hwindowSend(7,0,0);
		for (int i=0;i<event.getPointerCount();i++) {
			int xx=(int)event.getX(i);
			int yy=(int)event.getY(i);
			if ((xx!=x)||(yy!=y)||(action!=MotionEvent.ACTION_UP)) hwindowSend(8,xx,yy);
		}
		if (action==MotionEvent.ACTION_DOWN) hwindowSend(0,x,y);
        if (action==MotionEvent.ACTION_MOVE) hwindowSend(1,x,y);
        if (action==MotionEvent.ACTION_UP  ) hwindowSend(2,x,y);
        // A cancel is reported the same way as an up, at the event's position.
        if (action==MotionEvent.ACTION_CANCEL  ) hwindowSend(2,x,y);
		// Returning true consumes every touch event.
		return true;
	}
    // Translates Android key codes into the key values expected by the core.
    public boolean onKey(int keyCode, KeyEvent event) {
		int key=event.getUnicodeChar();
		// Delete becomes 0x08 and a newline (0x0a) becomes 0x0d. On other keys, the arrow, page,
		// home and end keys replace the unicode value with fixed codes.
		if (keyCode==KeyEvent.KEYCODE_DEL) key=0x08;
		if (key==0x0a) key=0x0d;
		else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT ) key=0xff51;
		else if (keyCode==KeyEvent.KEYCODE_DPAD_UP   ) key=0xff52;
		else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) key=0xff53;
		else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN ) key=0xff54;
		else if (keyCode==KeyEvent.KEYCODE_PAGE_UP   ) key=0xff55;
		else if (keyCode==KeyEvent.KEYCODE_PAGE_DOWN ) key=0xff56;
		else if (keyCode==KeyEvent.KEYCODE_MOVE_END  ) key=0xff57;
		else if (keyCode==KeyEvent.KEYCODE_MOVE_HOME ) key=0xff50;
        // Keys that have no character and no mapping, such as shift, are only logged.
        if (key==0) Main.Log("key " + keyCode+" "+event.getUnicodeChar());
        else {
            // A key press sends code 5 and a release sends code 6. Returning false lets default
            // key handling run as well.
            if (event.getAction() == KeyEvent.ACTION_DOWN) hwindowSend(5,key,0);
            else if (event.getAction() == KeyEvent.ACTION_UP) hwindowSend(6,key,0);
        }
        return false;
    }

    public String messageMe(String message) {
        // Echoes the message to standard output and returns it unchanged.
        System.out.println(message);
        return message;
    }

}
