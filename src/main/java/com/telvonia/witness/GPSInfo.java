/*
 * Reads the device location through LocationManager and turns coordinates into an address line for
 * a GPSListener. The constructor runs getLocation, which, when a provider is enabled and both fine
 * and coarse location are granted, registers this object for updates and seeds mLocation from the
 * last known fix. The network provider comes first, and GPS is used only when network gave no fix.
 * Later fixes arrive in onLocationChanged, which stores them and forwards them to the listener.
 * getAddress reverse-geocodes one coordinate, updates ContryCode and hands the text to the same
 * listener; stopUsingGPS unregisters the updates.
 */
package com.telvonia.witness;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class GPSInfo extends Service implements LocationListener {

	private static final String TAG = "GPSInfo";
	/**
	 * Used for the location service, permission checks, the settings dialog and the Geocoder.
	 */
	private final Context mContext;
	protected final GPSListener mListener ; 
	protected LocationManager locationManager;
 
	boolean mbGPSEnabled = false;
	boolean mbNetworkEnabled = false;
	/**
	 * Set true as soon as either provider is enabled, before permissions are checked.
	 */
	boolean mbGetLocation = false;
 
	Location mLocation;

	/**
	 * Cached coordinates of the last fix read here; 0.0 until one is seen.
	 */
	double mLat;
	double mLon;

	/**
	 * Stays "KR" until getAddress finds an address, then takes the geocoder's country code whenever
	 * the address has one.
	 */
	public String ContryCode = "KR";

	/**
	 * Passed as minTime and minDistance to both provider registrations, so an update needs 60000
	 * ms and 10 m of movement.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10
																	// meters
 
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
 
	public GPSInfo(Context context, GPSListener GPSListener ) {
		this.mContext = context;
		// The listener is assigned before getLocation, because registration starts there and
		// onLocationChanged calls the listener.
		mListener = GPSListener;
		getLocation();
	}
 
	/**
	 * Returns mLocation, which may be null when no provider is enabled, a permission is missing or
	 * neither provider has a last known fix. Any exception is printed and the value set so far is
	 * returned.
	 */
	public Location getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
 
            mbGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
            mbNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
            // With both providers disabled nothing is registered and mbGetLocation keeps its
            // previous value.
            if (!mbGPSEnabled && !mbNetworkEnabled) {
            } else {
                this.mbGetLocation = true;
                int nResultOfACCESS_FINE_LOCATION = mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				int nResultOfACCESS_COARSE_LOCATION = mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
				// Both permissions must be granted; otherwise neither provider is registered.
				if( (nResultOfACCESS_FINE_LOCATION == PackageManager.PERMISSION_GRANTED) && (nResultOfACCESS_COARSE_LOCATION==PackageManager.PERMISSION_GRANTED) ) {
		            if (mbNetworkEnabled) {
		                locationManager.requestLocationUpdates(
		                        LocationManager.NETWORK_PROVIDER,
		                        MIN_TIME_BW_UPDATES,
		                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		                if (locationManager != null) {
		                	mLocation = locationManager
		                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		                    if (mLocation != null) {
		                    	mLat = mLocation.getLatitude();
		                    	mLon = mLocation.getLongitude();
		                    }
		                }
		            }

        
		            if (mbGPSEnabled) {
		                // GPS is registered only when the network step left mLocation null, so a
		                // network fix keeps GPS unused.
		                if (mLocation == null) {
		                    locationManager.requestLocationUpdates(
		                            LocationManager.GPS_PROVIDER,
		                            MIN_TIME_BW_UPDATES,
		                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
							if (locationManager != null) {
								mLocation = locationManager
										.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if (mLocation != null) {
									mLat = mLocation.getLatitude();
									mLon = mLocation.getLongitude();
								}
							}
	                	}
	                }
				}
            }
 
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        return mLocation;
    }
     
 
	/**
	 * Must be called to stop the callbacks, since requestLocationUpdates keeps this object
	 * registered.
	 */
	public void stopUsingGPS(){
		if(locationManager != null){
			locationManager.removeUpdates(GPSInfo.this);
		}       
	}

	/**
	 * Refreshes mLat from the current fix when there is one, so a location from onLocationChanged
	 * is reflected; otherwise the cached value (0.0 before any fix) is returned.
	 */
	public double getLatitude() {
		if (mLocation != null) {
			mLat = mLocation.getLatitude();
		}
		return mLat;
	}

	public double getLongitude() {
		if (mLocation != null) {
			mLon = mLocation.getLongitude();
		}
		return mLon;
	}

	public boolean isGetLocation() {
		return this.mbGetLocation;
	}

	/**
	 * Offers the system location source settings through mContext; Cancel only dismisses the
	 * dialog.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
 
		alertDialog.setTitle("GPS 설정 확인");

		alertDialog.setMessage("GPS 정보를 가져오지 못했습니다.\n 설정창으로 가시겠습니까?");

		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
					}
				});
 
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
 
		alertDialog.show();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service cannot be bound.
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stored first so getLatitude and getLongitude report this fix.
		mLocation = location;
		mListener.onChangedLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public interface GPSListener {
        public void onGetAddress( String address ) ;
		public void onChangedLocation(Location location);

        /**
         * Not called anywhere in this class.
         */
        public void onChangedStatus(int status);
	}

	/**
	 * Returns false only when the geocoder produced no list, including when it threw. An empty
	 * list still sends "" to the listener and returns true.
	 */
	public boolean getAddress( double dLatitude, double dLongitude )
	{
		StringBuilder sbAddress = new StringBuilder();
		List<Address> listAddress = null;
		String sReturnTxt = "";
		String sExceptContainCountryName = "";

		Geocoder sGeocoder = new Geocoder(mContext, Locale.getDefault());
		try {
			// Requests at most one result, so only the first address is used.
			listAddress = sGeocoder.getFromLocation(dLatitude, dLongitude, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listAddress == null) {
			Log.v(TAG, " Fail to get Address data.");
			return false;
		}
		if (listAddress.size() > 0) {
			Address addr = listAddress.get(0);
			Log.v(TAG, " addr.getCountryCode() :::::" + addr.getCountryCode());
			// Without a code in the address, the previous one (first "KR") is kept.
			if (addr.getCountryCode() != null)
				ContryCode = addr.getCountryCode();
			// replaceAll treats the country name as a regular expression. If the line or the name
			// is missing, or the line lacks the name, the stripped text stays "".
			if (addr.getAddressLine(0) != null && addr.getCountryName() != null
					&& addr.getAddressLine(0).contains(addr.getCountryName()))
				sExceptContainCountryName = addr.getAddressLine(0).replaceAll(addr.getCountryName(), "");
			// For this one country name the text is the postal code plus the address line with the
			// country name removed. Otherwise the known parts are joined in fixed order, each
			// followed by a space: feature "12", thoroughfare "Main St", locality "Springfield"
			// gives "12 Main St Springfield ".
			if ("대한민국".equals(addr.getCountryName())) {
				if (addr.getPostalCode() != null)
					sbAddress.append (addr.getPostalCode() + " ");
				sbAddress.append(sExceptContainCountryName + " ");
			} else {
				if (addr.getFeatureName() != null)
					sbAddress.append (addr.getFeatureName() + " ");
				if (addr.getThoroughfare() != null)
					sbAddress.append (addr.getThoroughfare() + " ");
				if (addr.getLocality() != null)
					sbAddress.append (addr.getLocality() + " ");
				if (addr.getAdminArea() != null)
					sbAddress.append (addr.getAdminArea() + " ");
				if (addr.getPostalCode() != null)
					sbAddress.append (addr.getPostalCode() + " ");
			}
			sReturnTxt = sbAddress.toString();
		}
		// Called on the calling thread, with the trailing space left in place.
		mListener.onGetAddress(sReturnTxt);
		return true;
	}

	public String getContryCode() // Get country code, "KR", "US", "JP" & ETC..
	{
		return ContryCode;
	}
}
