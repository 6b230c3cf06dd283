package com.syterex.custom;

import android.app.Activity;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps every Activity of the program, so that all of them can be closed at once.
 */
public class ActivityStackControl {
	private static Vector repository = new Vector();

	public static void add(Activity activity) {
		repository.addElement(activity);
	}

	/**
	 * Finishes every added Activity that is still open. The process itself keeps running.
	 */
	public static void finishProgram() {
		Enumeration enm = repository.elements();
		while (enm.hasMoreElements()) {
			Activity activity = (Activity) enm.nextElement();
			if (!activity.isFinishing())
				activity.finish();
		}
		repository.clear();
	}
}
