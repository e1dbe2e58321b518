/*
 * Copies named files from the APK assets into the app's private files directory and logs what both
 * places contain. The constructor stores that directory's path in a static field, so path0()
 * returns null until some Assets has been built. Splash builds one before Main starts. Metal later
 * uses path0() to find the copied files.
 */
package com.galbetor.mtl;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Assets {

	private static String filesPath;
	
    private AssetManager assetmanager = null;
    private Context context           = null;

    public Assets(AssetManager assetmanager,Context context) {
    	this.assetmanager=assetmanager;
    	this.context=context;
    	filesPath=context.getFilesDir().getAbsolutePath();
    }
    
    public static String path0() {
    	return filesPath;
    }
    
    
    public void dumpdir() {
    	try {
            Main.Log("dump directory " + context.getFilesDir().getAbsolutePath());
        	String[] files=context.fileList();
        	for (int i=0;i<files.length;i++) Main.Log("file  : "+files[i]);
    	} catch (Throwable e) {
			Main.Log("cannot dump directory");
		}
    }
    
    public void dumplist() {
    	try {
            Main.Log("dump assets");
			// An empty path lists the top level of the assets.
			String list[]=assetmanager.list("");
        	for (int i=0;i<list.length;i++) Main.Log("asset  : "+list[i]);
    	} catch (Throwable e) {
			Main.Log("cannot dump asset list");
		}
    }
    
    public void need(String fileName,boolean forcecopy) {
    	InputStream inputstream = null;
    	FileOutputStream fileoutputstream = null;
        
        // When forcecopy is false, an existing file is kept. Config sets forcecopy to true, so
        // Splash recopies every file on each run.
        if ((!forcecopy) && (new File(context.getFilesDir().getAbsolutePath()+"/"+fileName)).exists()) {
            Main.Log("No need to copy file " + fileName);
        } else {
			try {
				inputstream=assetmanager.open(fileName);
	            // With MODE_PRIVATE, openFileOutput replaces any existing file with that name.
	            fileoutputstream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	            byte[] buffer=new byte[1024];
	            int length=0;
	            int total=0;
                // The loop copies in 1024-byte chunks until read returns -1 at the end of the
                // asset.
                while (((length=inputstream.read(buffer)) > 0)) {
                	fileoutputstream.write(buffer,0,length);
                	total+=length;
				}
                fileoutputstream.close();
	            inputstream.close();
                Main.Log("File "+fileName+" copied successfully."+total);
			} catch (IOException e) {
				// An IOException, such as a missing asset, is only printed. The caller goes on,
				// and the target file is left absent or partly written.
				e.printStackTrace();    				
			} finally {
				// Closes what an exception left open; a second close does nothing.
				try {
					if (inputstream!=null) inputstream.close();
					if (fileoutputstream!=null) fileoutputstream.close();
				} catch (IOException e) {}
			}
        }
    }
	
}
