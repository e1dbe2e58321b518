/*
 * Hosts the running program. It loads the native library when the class initializes and shows a
 * View3d or a View2d, chosen by Config.metal3d. It also keeps the values that Metal reads back: an
 * orientation code updated from the display rotation, and the latest accelerometer x, y and z
 * written by onSensorChanged. The sensor is registered only through setAccelerometer, which Metal
 * forwards to. Stopping the activity ends the whole process.
 */
package com.galbetor.mtl;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

public class Main extends Activity implements SensorEventListener {
	
	static {
        // The library must be loaded before any of Metal's native methods is called. Each Metal is
        // built by a view that Main creates, so this block has already run by then.
        System.loadLibrary("mtlcore");
    }
	
	public static String LOG="mtl";
	public static void Log(String txt) {
		Log.d(LOG,txt);
	}
	
	private View2d view2d;
	private View3d view3d;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Config.fullscreen) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        view2d=null;
        view3d=null;
        if (Config.metal3d) {
            view3d=new View3d(this);
            setContentView(view3d);
        } else {
            view2d=new View2d(this);
            setContentView(view2d);
        }
    }
    
    public int orientation;
    
    // Maps the display rotation to the orientation code used by the core.
    public void checkrotation() {
        // Worked mapping: ROTATION_90 gives 2 and ROTATION_180 gives 1, the reverse of those
        // constants' own values. ROTATION_270 falls to the default and gives 3.
        int rotation=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        switch (rotation) {
          case Surface.ROTATION_0  : orientation=0;break;
          case Surface.ROTATION_90 : orientation=2;break;
          case Surface.ROTATION_180: orientation=1;break;
          default: orientation=3;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkrotation();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Killing the process also ends the Metal thread running the native core.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Accelerometer delivery stops while the activity is paused.
        if (mSensorManager!=null) mSensorManager.unregisterListener(this);
    }
    
    public int getOrientation() {
        return orientation;
    }

    private Sensor mSensor;
	private SensorManager mSensorManager=null;
	public float xacc=0;
	public float yacc=0;
	public float zacc=0;

    public int setAccelerometer(float freq) {
        // The delay is a sampling period in microseconds. For example, freq 50 gives 1,000,000/50
        // = 20000. A freq of 0 divides to infinity, and the int cast clamps that to
        // Integer.MAX_VALUE.
        int delay=(int)(1000.0f*1000.0f/freq);
        if (mSensorManager==null) {
        	try {
        		Log("mSensorManager");
        		mSensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        		Log("mSensor");
        		mSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        		if (mSensor==null) Log("mSensor=null");
        		       else        Log("mSensor not null");
        	} catch (Throwable e) {
        		Log("cannot open sensormanager");
        	}
        } else {
			// Dropping the earlier registration before registering again means the listener holds
			// one registration, at the new rate.
			mSensorManager.unregisterListener(this);
        }
    	if (mSensorManager!=null) {
    		mSensorManager.registerListener(this, mSensor, delay);
    	}
    	// The result is always 0, even when the sensor service could not be opened.
    	return 0;
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Index 0 holds x, 1 holds y and 2 holds z. The fields are overwritten on each event.
		xacc=event.values[0];
		yacc=event.values[1];
		zacc=event.values[2];
	}
    
}
