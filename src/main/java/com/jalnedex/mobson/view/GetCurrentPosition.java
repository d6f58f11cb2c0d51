package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GetCurrentPosition {
    private LocationManager locationManager;
    //set to an invalid value
    public static int LAT_UNAVAILABLE = -1000;
    public static int LON_UNAVAILABLE = -2000;

    public GetCurrentPosition (Activity obj) {
        // get a service instance of LocationManager type
        locationManager = (LocationManager)obj.getSystemService(Context.LOCATION_SERVICE);
    }

    // return null if neither the GPS nor the network provider
    // offers a position
    public GeoCoord GetCurrentPos() {
        GeoCoord result = new GeoCoord();
        // GPS is preferred. If GPS is enabled but has no last fix, the network is tried.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            System.out.println("GPS is available!");
            // This returns the last known fix, which may be old; no new fix is requested.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                result.SetValues(location.getLongitude(), location.getLatitude());
                return result;
            }
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            System.out.println("Network is available!");
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                return null;
            result.SetValues(location.getLongitude(), location.getLatitude());
            return result;
        } else
            return null;
    }
}
