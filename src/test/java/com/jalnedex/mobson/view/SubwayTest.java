/*
 * Robolectric tests for the subway data: each test writes a plain-text city into
 * NavitDatabase.DB_PATH, starts the app with startNavit from NavitTestCase, and checks what the
 * static NavitDatabase lookups return or what SubwayRouteActivity lists. The file must be written
 * before startNavit, because the first test shows a file named citysubway being read at startup,
 * while the missing-file test shows that nothing is loaded then. Later loads go through
 * UpdataSubwayDataPath, and a position, where one is needed, is set before the app starts.
 */
package com.jalnedex.mobson.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubwayTest extends NavitTestCase {
    /**
     * Record formats, as the assertions read them, are group id name, station idx lng lat name,
     * and line idx group isin stations name. Comment lines, blank lines and trailing # comments
     * with their spaces are dropped, since Central loads as just Central and only seven stations
     * appear. Zoo is written before West Gate but comes after it in GetStations, so the results
     * are sorted by name.
     */
    static final String CITY = "# a small city\n"
            + "group 1 Red group\n"
            + "group 2 Blue group\n"
            + "station 1 10.000 50.000 Central   # the hub\n"
            + "station 2 10.010 50.000 East Gate\n"
            + "station 3 10.020 50.000 Harbour\n"
            + "station 4 10.030 50.000 Old Town\n"
            + "station 5 10.040 50.000 Park\n"
            + "station 6 10.050 50.000 Zoo\n"
            + "station 7 9.995 50.000 West Gate\n"
            + "\n"
            + "line 1 1 1 1,2,3 Red Line\n"
            + "line 2 2 0 4,5,6,7 Blue Line\n";

    /**
     * Creates DB_PATH first in case it does not exist yet, then writes name.txt there in UTF-8;
     * the startup load and UpdataSubwayDataPath take the name without the extension.
     */
    static void writeCity(String name, String text) throws Exception {
        new File(NavitDatabase.DB_PATH).mkdirs();
        Files.write(new File(NavitDatabase.DB_PATH, name + ".txt").toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Reduces stations to their names so that a whole ordered result can be compared as one
     * toString string.
     */
    static ArrayList<String> names(ArrayList<SubwayStation> stations) {
        ArrayList<String> ret = new ArrayList<String>();
        for (SubwayStation s : stations)
            ret.add(s.name);
        return ret;
    }

    /**
     * Index 1 is East Gate, written as station 2 at 10.010 50.000, so lng and lat follow the
     * file's order and idx keeps the file's number rather than the list position.
     */
    @Test
    public void navitLoadsTheCurrentSubwayFile() throws Exception {
        writeCity("citysubway", CITY);
        startNavit();
        ArrayList<SubwayStation> stations = NavitDatabase.GetStations();
        assertEquals("[Central, East Gate, Harbour, Old Town, Park, West Gate, Zoo]", names(stations).toString());
        assertEquals(10.01, stations.get(1).lng, 0);
        assertEquals(50.0, stations.get(1).lat, 0);
        assertEquals(2, stations.get(1).idx);
        ArrayList<SubwayLine> lines = NavitDatabase.GetLines();
        assertEquals(2, lines.size());
        SubwayLine blue = lines.get(1);
        assertEquals("Blue Line", blue.name);
        assertEquals(2, blue.grou);
        assertEquals(0, blue.isin);
        assertEquals("4,5,6,7", blue.stations);
        assertEquals("Red group", NavitDatabase.GroupIndex2Name(1));
    }

    /**
     * The tracker adds each resource site on open and removes it on close, so anything left in the
     * set was never closed; the previous tracker is restored in finally so that later tests keep
     * normal tracking.
     */
    @Test
    public void stationLookupsCloseTheirCursors() throws Exception {
        writeCity("citysubway", CITY);
        startNavit();
        Set<Throwable> open = ConcurrentHashMap.newKeySet();
        CloseGuard.Tracker tracker = CloseGuard.getTracker();
        CloseGuard.setTracker(new CloseGuard.Tracker() {
            public void open(Throwable site) { open.add(site); }
            public void close(Throwable site) { open.remove(site); }
        });
        try {
            assertEquals("[East Gate, West Gate]", names(NavitDatabase.GetStations("Gate")).toString());
            assertEquals("Harbour", NavitDatabase.StationIndex2Name(3));
        } finally {
            CloseGuard.setTracker(tracker);
        }
        assertEquals("[]", open.toString());
    }

    /**
     * At about 71.6 km per degree of longitude at 50 degrees, offsets from a point 0.001 degree
     * east of Central give Central 0.07 km, West Gate 0.43, East Gate 0.64, Harbour 1.36 and Old
     * Town 2.07, shown as 2.1 km; Park, at 2.79, is sixth and left out.
     */
    @Test
    public void nearbyStationsScreenListsTheFiveNearestWithDistance() throws Exception {
        writeCity("citysubway", CITY);
        setLocation(LocationManager.GPS_PROVIDER, 10.001, 50.0);
        Navit navit = startNavit();
        shadowOf(navit).clickMenuItem(R.string.subway_route);
        Intent intent = shadowOf(navit).getNextStartedActivity();
        SubwayRouteActivity subway = Robolectric.buildActivity(SubwayRouteActivity.class, intent).setup().get();
        ListView list = (ListView) subway.findViewById(R.id.subway_route_activity_list_view_id);
        String[] expected = {"Central", "West Gate", "East Gate", "Harbour", "Old Town"};
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++)
            assertEquals(expected[i], row(list, i, R.id.subway_route_station_with_dis_list_item_text_id));
        // 0.001 degree of longitude at 50 degrees north is about 72 m.
        assertEquals("0.1 km", row(list, 0, R.id.subway_route_station_with_dis_list_item_dis_id));
        assertEquals("2.1 km", row(list, 4, R.id.subway_route_station_with_dis_list_item_dis_id));
    }

    /**
     * No setLocation call is made here, so there is no position and the screen lists no stations.
     */
    @Test
    public void withoutPositionTheNearbyListIsEmpty() throws Exception {
        writeCity("citysubway", CITY);
        Navit navit = startNavit();
        shadowOf(navit).clickMenuItem(R.string.subway_route);
        Intent intent = shadowOf(navit).getNextStartedActivity();
        SubwayRouteActivity subway = Robolectric.buildActivity(SubwayRouteActivity.class, intent).setup().get();
        assertNull(SubwayRouteActivity.GetNowPosition());
        assertEquals(0, ((ListView) subway.findViewById(R.id.subway_route_activity_list_view_id)).getAdapter().getCount());
    }

    /**
     * Loading second must drop the first city's rows, which group 1 resolving to null shows, and
     * must also clear the route history that was added while first was loaded.
     */
    @Test
    public void missingFileInsertsNothingAndRebuildReplacesRowsAndHistory() throws Exception {
        Navit navit = startNavit();
        assertEquals(0, NavitDatabase.GetStations().size());
        assertEquals(0, NavitDatabase.GetLines().size());

        writeCity("first", CITY);
        NavitDatabase.UpdataSubwayDataPath(navit, "first");
        NavitDatabase.SubwayAddHistory(1, 3);
        writeCity("second", "group 9 Green group\nstation 8 1.0 2.0 Lake\nline 3 9 1 8 Green Line\n");
        NavitDatabase.UpdataSubwayDataPath(navit, "second");
        assertEquals("[Lake]", names(NavitDatabase.GetStations()).toString());
        assertNull(NavitDatabase.GroupIndex2Name(1));
        assertEquals("Green group", NavitDatabase.GroupIndex2Name(9));
        assertEquals(0, NavitDatabase.SubwayGetHistory().size());
        assertEquals("second", NavitDatabase.GetCurrentSubway());
    }

    @Test
    public void lookupsLineSwitchesAndRouteHistory() throws Exception {
        writeCity("citysubway", CITY);
        startNavit();
        assertEquals("[East Gate, West Gate]", names(NavitDatabase.GetStations("Gate")).toString());
        assertEquals(0, NavitDatabase.GetStations("Nowhere").size());
        assertEquals("Red Line", NavitDatabase.LineIndex2Name(1));
        assertEquals("Harbour", NavitDatabase.StationIndex2Name(3));
        assertNull(NavitDatabase.LineIndex2Name(99));
        assertNull(NavitDatabase.StationIndex2Name(99));
        assertNull(NavitDatabase.GroupIndex2Name(99));

        NavitDatabase.EnableLine(2);
        NavitDatabase.DisableLine(1);
        assertEquals(0, NavitDatabase.GetLines().get(0).isin);
        assertEquals(1, NavitDatabase.GetLines().get(1).isin);

        NavitDatabase.SubwayAddHistory(1, 3);
        NavitDatabase.SubwayAddHistory(4, 2);
        NavitDatabase.SubwayAddHistory(1, 3);
        ArrayList<IntegerPair> history = NavitDatabase.SubwayGetHistory();
        assertEquals(2, history.size());
        assertEquals(Integer.valueOf(1), history.get(0).first);
        assertEquals(Integer.valueOf(3), history.get(0).second);
        assertEquals(Integer.valueOf(4), history.get(1).first);
    }
}
