/*
 * Requests network location updates as soon as it is constructed, and for each fix it looks up one
 * street address in a language chosen from the device locale. Registered listeners then get the
 * fix together with that address, which is null when the lookup fails or returns nothing.
 * removeUpdates stops the updates.
 */
package com.syterex.custom;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class cLocation {

	public interface cLocationListener extends EventListener {
		void onLocationChanged(Location location, Address addr);
	}	
	private LocationManager mLocationManager;
	private Context context;
	private cLocationListener dl;
	private Vector repository = new Vector();
	
	public cLocation(Context cont) {
		context = cont;
		mLocationManager = (LocationManager) cont.getSystemService(Context.LOCATION_SERVICE);
		// Asks for updates at least 5000 ms apart, with no minimum distance between them.
		mLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 5000, 0,
				mLocationListener);

	}

	public void addListener(cLocationListener dl) {
		repository.addElement(dl);
	}
	
	public void notifyLocationChanged(Location location, Address addr) {
		Enumeration enm = repository.elements();
		while (enm.hasMoreElements()) {
			dl = (cLocationListener) enm.nextElement();
			dl.onLocationChanged(location, addr);
		}
	}

	public LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Geocoder gc = null;
			try {
				// A zh_CN locale selects Locale.CHINESE, any other zh locale such as zh_TW selects
				// TRADITIONAL_CHINESE, and all other locales select English.
				if (Locale.getDefault().getLanguage().equals("zh")) {
					if (Locale.getDefault().getCountry().equals("CN"))
						gc = new Geocoder(context, Locale.CHINESE);
					else
						gc = new Geocoder(context, Locale.TRADITIONAL_CHINESE);
				} else {
					gc = new Geocoder(context, Locale.ENGLISH);
				}

			} catch (Exception e) {

			}
			List<Address> addrs = null;
			try {
				// Asks for at most one result. On IOException addrs stays null, so listeners still
				// receive the location with a null address.
				addrs = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException e) {

			}
			Address addr = null;
			if (addrs != null && !addrs.isEmpty()) {
				addr = addrs.get(0);
			}
			notifyLocationChanged(location, addr);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
	
	public void removeUpdates(){
		if (mLocationManager!=null)
			mLocationManager.removeUpdates(mLocationListener);
	}
}
