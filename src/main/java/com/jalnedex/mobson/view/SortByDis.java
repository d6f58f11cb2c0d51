package com.jalnedex.mobson.view;

import java.util.Comparator;

/**
 * Orders subway stations nearest first to SubwayRouteActivity.GetNowPosition(), which must not be
 * null while sorting.
 */
public class SortByDis implements Comparator<SubwayStation> {
    @Override
    public int compare(SubwayStation lhs, SubwayStation rhs) {
        return Double.compare(Distance(lhs), Distance(rhs));
    }

    static double Distance(SubwayStation station) {
        GeoCoord c = new GeoCoord();
        c.SetValues(station.lng, station.lat);
        return SearchActivity.GetDistanceFromGeoCoord(c, SubwayRouteActivity.GetNowPosition());
    }
}
