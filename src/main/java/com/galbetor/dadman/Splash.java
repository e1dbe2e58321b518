/*
 * Shows the splash layout for about one second, then copies the core script and the resource files
 * listed in Config out of the APK assets into app-private storage, launches Main and closes
 * itself. A background thread sleeps for the delay and then posts a message to the Handler built
 * with this activity. That handler's handleMessage runs next() on the main thread, so the copying
 * happens there.
 */
package com.galbetor.dadman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.galbetor.mtl.Assets;
import com.galbetor.mtl.Config;
import com.galbetor.mtl.Main;

public class Splash extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        // The delay runs on its own thread, so onCreate returns and the splash layout can draw in
        // the meantime.
        timeout(1000, handler); 
    }

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            next();
        }
    };

    private static class ProgressThread extends Thread {
        Handler mHandler;
        int mms;
        ProgressThread(int ms, Handler h) {
            mms=ms;
            mHandler = h;
        }
        @Override
        public void run() {
        	try {
				Thread.sleep(mms);
			} catch (Throwable e) {
				// An interrupted sleep is only logged and the message is still sent, so the splash
				// then ends early instead of staying up.
				Log.e("ERROR", "Thread Interrupted");
			}
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("error", 0);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }
    // Copies the script and its resources out of the assets, then starts the main activity.
    private void next() {
        Assets assets=new Assets(getAssets(),getBaseContext());
        assets.dumpdir();
        assets.need(Config.code,Config.forcecopy);
        for (int i=0;i<Config.need.length;i++) assets.need(Config.need[i],Config.forcecopy);
        // The directory is listed both before and after the copies, so the log shows what changed.
        assets.dumplist();
        assets.dumpdir();
        Intent i=new Intent(this,Main.class);
        startActivity(i);
        // Finishing removes the splash from the back stack.
        finish();
 	}
    public static void timeout(int ms,Handler handler) {
        new ProgressThread(ms,handler).start();
    }

}
