/*
 * Holds app-wide constants and mutable state: preference name, storage paths, saved device address
 * and ID, and update host.
 */
package com.syterex.rubixremotecontroll;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Sys {
	
	public static final String PREF = "RubiXRemoteControll_PREF";
	public static final String DownloadPath = Environment.getExternalStorageDirectory().getPath()+"/Download";
	public static final String FilePath = Environment.getExternalStorageDirectory().getPath()+"/RubixRemoteControll";
	
	/**
	 * Empty means no saved device; SetTemp's reconnect timer then does nothing.
	 */
	public static String DeviceAddress = "";
	public static int DeviceID = 1;
	
	public static String UpdateHost = "203.0.113.10";
	
	public static void CreateFileFolder() {
		try {
			// Creates FilePath and missing parents; a failure is only logged.
			File folder=new File(Sys.FilePath);
	    	if(!folder.exists()) folder.mkdirs();
	    } catch(Exception ex){ Log.i("tag", ex.getMessage()); }
	}
}
