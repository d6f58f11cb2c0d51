package com.jalnedex.mobson.view;

/**
 * A row of the subway "station" table.
 */
public class SubwayStation {
    public String name;
    public int idx;
    public double lng;
    public double lat;

    public SubwayStation(String name, int idx, double lng, double lat) {
        this.name = name;
        this.idx = idx;
        this.lng = lng;
        this.lat = lat;
    }
}
