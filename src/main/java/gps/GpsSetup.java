package gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

/**
 * Keeps the device's latest location. Without location permission every read gives the last
 * stored location, null at first.
 */
public abstract class GpsSetup {
    private static Location lastLocation;
    private static LocationListener listener;

    /**
     * Called when the GPS provider turns on: stores the last known fix and asks for one fresh
     * GPS fix, which replaces it when it comes.
     */
    public static synchronized void onGpsEnabled() {
        try {
            getLocation();
            final LocationManager locationManager = getLocationManager();
            if (listener != null) return;
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    synchronized (GpsSetup.class) {
                        lastLocation = location;
                        locationManager.removeUpdates(this);
                        listener = null;
                    }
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
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
        } catch (Exception e) {
            listener = null;
            AppLogger.log("GpsSetup", "onGpsEnabled: " + e);
        }
    }

    /**
     * The newest of the GPS and network providers' last known fixes, else the stored one.
     */
    public static synchronized Location getLocation() {
        try {
            LocationManager locationManager = getLocationManager();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (Exception e) {
            AppLogger.log("GpsSetup", "getLocation: " + e);
        }
        return lastLocation;
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) CyviFenApplication.instance.getSystemService(Context.LOCATION_SERVICE);
    }
}
