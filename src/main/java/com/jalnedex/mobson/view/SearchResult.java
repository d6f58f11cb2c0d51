package com.jalnedex.mobson.view;

/**
 * One place found by a search: its address, its position in degrees and its distance in metres
 * from the current position, which the search fills in.
 */
public class SearchResult {
    public String address;
    public double lng;
    public double lat;
    public double dis;

    public SearchResult(String address, double lng, double lat) {
        this.address = address;
        this.lng = lng;
        this.lat = lat;
    }

    public double getLongitude() {
        return lng;
    }

    public double getLatitude() {
        return lat;
    }
}
