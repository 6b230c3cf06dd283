package com.syterex.rubixremotecontroll;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Sys {
	
	public static final String PREF = "RubiXRemoteControll_PREF";
	public static final String DownloadPath = Environment.getExternalStorageDirectory().getPath()+"/Download";
	public static final String FilePath = Environment.getExternalStorageDirectory().getPath()+"/RubixRemoteControll";
	
	/**
	 * Empty means no saved device; reconnect attempts are skipped.
	 */
	public static String DeviceAddress = "";
	public static int DeviceID = 1;
	
	public static String UpdateHost = "203.0.113.10";
	
	public static void CreateFileFolder() {
		try {
			String path="";
			File File;
			
			path=Sys.FilePath;File=new File(path);
	    	// mkdirs also creates missing parents; failures are only logged.
	    	if(!File.exists()) File.mkdirs();
	    } catch(Exception ex){ Log.i("tag", ex.getMessage()); }
	}
}
