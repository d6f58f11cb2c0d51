/*
 * Mutable latitude/longitude pair; the copy constructor takes both fields, and SetValues takes
 * longitude before latitude.
 */
package com.jalnedex.mobson.view;

public class GeoCoord {
    public double lat;
    public double lng;

    public GeoCoord() {
        lat = 0.0;
        lng = 0.0;
    }

    public GeoCoord (GeoCoord coord)	{
        this.lng = coord.lng;
        this.lat = coord.lat;
    }

    public void SetValues (double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
    }
}
