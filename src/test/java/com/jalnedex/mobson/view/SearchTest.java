/*
 * Drives SearchActivity end to end from Navit's options menu under Robolectric, covering nearby
 * POIs by category and keyword, the online geocoder, favorites, history and the coordinate math.
 * Helpers open the search, click list rows and wait on the main looper for results that search
 * threads post back. The tests reach nearby, online, favorites and history as rows 0 to 3 of the
 * first list. POIs are written straight into a poi table in the stored coordinate encoding, and
 * favorites into the Navit database, so each test builds its own data on the fresh app
 * NavitTestCase gives it.
 */
package com.jalnedex.mobson.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WebStandIn;

public class SearchTest extends NavitTestCase {
    // Opens the search from Navit's options menu, as a person does.
    static SearchActivity openSearch(Navit navit) {
        shadowOf(navit).clickMenuItem(R.string.optionsmenu_address_search);
        // peek leaves the started intent queued, so returnResult can later take the same one with
        // getNext and pair the result with its request.
        Intent intent = shadowOf(navit).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    // Hands the search's result back to Navit, as the framework does when it finishes.
    static void returnResult(Navit navit, SearchActivity search) {
        // Fails here if the click didn't finish the search, before any result is handed over.
        assertTrue(search.isFinishing());
        shadowOf(navit).receiveResult(shadowOf(navit).getNextStartedActivityForResult().intent,
                shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    static ListView list(Activity search) {
        return (ListView) search.findViewById(R.id.search_list_view_id);
    }

    static String title(Activity search) {
        return ((TextView) search.findViewById(R.id.search_activity_title_text)).getText().toString();
    }

    // Opens the search and lists the nearby POIs of one category, as a person does.
    static SearchActivity searchCategory(Navit navit, int category) throws InterruptedException {
        SearchActivity search = openSearch(navit);
        // Row 0 of the first list opens the nearby categories. The category index is then both the
        // row to click and the index into POI_NAME whose title marks the list as loaded.
        clickItem(list(search), 0);
        clickItem(list(search), category);
        waitFor(() -> title(search).equals(SearchActivity.POI_NAME[category]));
        return search;
    }

    static void commit(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.address_edit_id)).setText(text);
        search.findViewById(R.id.commit_address_button_id).performClick();
    }

    static void touch(View view) {
        // A down and an up at (1, 1) go through dispatchTouchEvent, so the view's touch handling
        // runs, which performClick would skip.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // The stored form of a coordinate, inverse of SearchActivity.GetGeoCoordFromDBData.
    static void addPoi(String name, int category, double lng, double lat) {
        // scale is 2^21 * 1024 = 2^31. x maps longitude linearly, so -180 gives 0 and 0 gives
        // 2^30. y is the Mercator y from 0 at the top to 1 at the bottom. At latitude 0 the log
        // term is ln(1) = 0, so y = 0.5 and the stored value is 2^30, which GetGeoCoordFromDBData
        // turns back into (0, 0), as the last test checks.
        double scale = Math.pow(2, 21) * 1024;
        double y = (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        values.put("x", (int) Math.round((lng + 180) / 360 * scale));
        values.put("y", (int) Math.round(y * scale));
        NavitDatabase.GetPoiDB(null, "poi").insert("poi", null, values);
    }

    static Navit startWithPois() {
        // The device sits at 114.17, 22.30 with GPS on. All four POIs share its latitude, so
        // distance grows with the longitude gap: Near Tea House is 0.001 degrees east, Harbour
        // Museum 0.002, Noodle Shop 0.01 and Far Noodle Bar 0.03.
        setLocation(LocationManager.GPS_PROVIDER, 114.17, 22.30);
        Navit navit = startNavit();
        SQLiteDatabase poi = NavitDatabase.GetPoiDB(null, "poi");
        // The test creates the table itself; nearbyWithoutPoiTableShowsNoResult covers the case
        // where no table exists.
        poi.execSQL("create table poi(name text, category int, x int, y int)");
        addPoi("Far Noodle Bar", 1, 114.20, 22.30);
        addPoi("Near Tea House", 1, 114.171, 22.30);
        addPoi("Harbour Museum", 0, 114.172, 22.30);
        addPoi("Noodle Shop", 4, 114.18, 22.30);
        return navit;
    }

    @Test
    public void nearbyCategoryListsNearestFirstAndPickingSetsDestinationAndHistory() throws Exception {
        Navit navit = startWithPois();
        SearchActivity search = searchCategory(navit, 1);
        // Category 1 holds two POIs, sorted nearest first. Near Tea House is 0.001 degrees of
        // longitude away at latitude 22.3, about 103 m, which is shown as 0.1 km.
        assertEquals(2, list(search).getAdapter().getCount());
        assertEquals("Near Tea House", row(list(search), 0, R.id.poi_result_item_street_id));
        assertEquals("0.1 km", row(list(search), 0, R.id.poi_result_item_distance_id));
        assertEquals("Far Noodle Bar", row(list(search), 1, R.id.poi_result_item_street_id));
        clickItem(list(search), 0);
        returnResult(navit, search);

        // Picking set a destination, so the navigation button now starts FollowRouteActivity. The
        // pick was also stored, since history (row 3) then lists exactly that place.
        MapScreenTest.button(navit, R.id.bottom_bar_button_navigation).performClick();
        assertEquals(FollowRouteActivity.class.getName(), shadowOf(navit).getNextStartedActivity().getComponent().getClassName());
        SearchActivity history = openSearch(navit);
        clickItem(list(history), 3);
        waitFor(() -> list(history).getAdapter().getCount() == 1);
        assertEquals("Near Tea House", row(list(history), 0, R.id.result_item_street_id));
    }

    @Test
    public void nearbyKeywordSearchesWithinCategoryThenAloneAfterBack() throws Exception {
        Navit navit = startWithPois();
        SearchActivity search = searchCategory(navit, 1);
        commit(search, "Noodle");
        // Within category 1 only Far Noodle Bar matches, because Noodle Shop is in category 4.
        waitFor(() -> list(search).getAdapter().getCount() == 1);
        assertEquals("Far Noodle Bar", row(list(search), 0, R.id.poi_result_item_street_id));

        // Back returns to the category list, and the keyword is then searched in every category.
        search.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        waitFor(() -> title(search).equals(search.getString(R.string.nearby_search)));
        assertEquals(SearchActivity.POI_NAME.length, list(search).getAdapter().getCount());
        commit(search, "Noodle");
        waitFor(() -> title(search).equals("Nearby Result"));
        // Across every category both noodle places match, and Noodle Shop comes first because it
        // is 0.01 degrees away against 0.03.
        assertEquals(2, list(search).getAdapter().getCount());
        assertEquals("Noodle Shop", row(list(search), 0, R.id.poi_result_item_street_id));
    }

    @Test
    public void backDuringAKeywordSearchInACategoryDropsItsResult() throws Exception {
        Navit navit = startWithPois();
        SearchActivity search = searchCategory(navit, 1);
        // The open transaction holds the search's query until back has been pressed.
        SQLiteDatabase poi = NavitDatabase.GetPoiDB(null, "poi");
        poi.beginTransaction();
        commit(search, "Noodle");
        // Gives the search thread time to start its query and wait on the transaction, so back is
        // pressed while that query is still running.
        Thread.sleep(300);
        search.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        poi.endTransaction();
        View progress = search.findViewById(R.id.search_progress_bar_id);
        // The progress bar hides once the late query ends. The category title and full category
        // list then show that its result was dropped rather than displayed.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(search.getString(R.string.nearby_search), title(search));
        assertEquals(SearchActivity.POI_NAME.length, list(search).getAdapter().getCount());
    }

    @Test
    public void nearbyWithoutPoiTableShowsNoResult() throws Exception {
        Navit navit = startNavit();
        // No table was created in this test, so the nearby query finds nothing in category 2.
        SearchActivity search = searchCategory(navit, 2);
        assertEquals(0, list(search).getAdapter().getCount());
        assertEquals("No result!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineSearchAsksTheGeocoderAndReturnsThePickedPlace() throws Exception {
        // web is created before Navit starts and stopped in finally, so it is released even when
        // an assertion fails.
        WebStandIn web = new WebStandIn(new File("target"));
        try {
            Navit navit = startNavit();
            SearchActivity search = openSearch(navit);
            clickItem(list(search), 1);
            View progress = search.findViewById(R.id.search_progress_bar_id);
            // An empty box starts no search.
            commit(search, "");
            assertEquals(View.INVISIBLE, progress.getVisibility());

            commit(search, "zzz");
            waitFor(() -> progress.getVisibility() == View.INVISIBLE);
            assertEquals(0, list(search).getAdapter().getCount());
            assertEquals("No result!", ShadowToast.getTextOfLatestToast());

            // The outcomes this test expects: zzz gives no rows and a toast, Paris gives one row,
            // and hong KONG gives two with Victoria Peak first.
            commit(search, "Paris");
            waitFor(() -> list(search).getAdapter().getCount() == 1);
            // The shown list stays as it is until the next search's result is handled.
            commit(search, "hong KONG");
            // The sleep gives the new search time to run; a count of 1 here is still the Paris
            // row.
            Thread.sleep(500);
            assertEquals(1, list(search).getAdapter().getCount());
            waitFor(() -> list(search).getAdapter().getCount() == 2);
            assertEquals("Victoria Peak, Hong Kong", row(list(search), 0, R.id.result_item_street_id));
            clickItem(list(search), 0);
            Intent result = shadowOf(search).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
            // The picked place comes back as double extras lng and lat plus a string addr, the
            // same keys historyClearEmptiesIt hands to Navit.
            assertEquals(114.1455, result.getDoubleExtra("lng", 0), 1e-9);
            assertEquals(22.2759, result.getDoubleExtra("lat", 0), 1e-9);
            assertEquals("Victoria Peak, Hong Kong", result.getStringExtra("addr"));
        } finally {
            web.stop();
        }
    }

    static void addFavorite(String address, double lng, double lat) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        // lng and lat are stored as text; favoritesListAndPickOne checks that they come back as
        // the double 1.5 in the result.
        values.put("lng", String.valueOf(lng));
        values.put("lat", String.valueOf(lat));
        NavitDatabase.GetDB(null, "Navit").insert("favorite", null, values);
    }

    @Test
    public void favoritesListAndPickOne() throws Exception {
        Navit navit = startNavit();
        addFavorite("Home", 1.5, 2.5);
        SearchActivity search = openSearch(navit);
        clickItem(list(search), 2);
        // The title button becomes visible once favorites are loaded; it is the edit button that
        // the next test touches.
        waitFor(() -> search.findViewById(R.id.search_activity_title_button).getVisibility() == View.VISIBLE);
        assertEquals("Home", row(list(search), 0, R.id.result_item_street_id));
        clickItem(list(search), 0);
        assertEquals(1.5, shadowOf(search).getResultIntent().getDoubleExtra("lng", 0), 0);
        assertEquals("Home", shadowOf(search).getResultIntent().getStringExtra("addr"));
    }

    static boolean checked(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((CheckedTextView) view.findViewById(R.id.result_item_with_check_street_id)).isChecked();
    }

    @Test
    public void favoritesEditMarksAndDeletesRowsAndDatabaseRows() throws Exception {
        Navit navit = startNavit();
        addFavorite("A", 1, 1);
        addFavorite("B", 2, 2);
        addFavorite("C", 3, 3);
        SearchActivity search = openSearch(navit);
        clickItem(list(search), 2);
        Button edit = (Button) search.findViewById(R.id.search_activity_title_button);
        waitFor(() -> edit.getVisibility() == View.VISIBLE);
        touch(edit);
        assertTrue(search.findViewById(R.id.bottom_bar_button_all).isShown());
        search.findViewById(R.id.bottom_bar_button_all).performClick();
        assertTrue(checked(list(search), 0) && checked(list(search), 2));
        // Inverse flips every mark, so after All it leaves none checked; the two clicks that
        // follow then mark A and C.
        search.findViewById(R.id.bottom_bar_button_inverse).performClick();
        assertTrue(!checked(list(search), 0) && !checked(list(search), 2));
        clickItem(list(search), 0);
        clickItem(list(search), 2);
        search.findViewById(R.id.bottom_bar_button_delete).performClick();
        confirm();
        // After the confirmed delete, both the list and the favorite table keep only B.
        waitFor(() -> list(search).getAdapter().getCount() == 1);
        assertEquals("B", row(list(search), 0, R.id.result_item_street_id));
        assertEquals(1, NavitDatabase.GetDB(null, "Navit").query("favorite", null, null, null, null, null, null).getCount());

        // Cancel leaves edit mode with nothing deleted.
        touch(edit);
        search.findViewById(R.id.bottom_bar_button_all).performClick();
        search.findViewById(R.id.bottom_bar_button_cancel).performClick();
        waitFor(() -> !search.findViewById(R.id.bottom_bar_button_cancel).isShown());
        assertEquals(1, list(search).getAdapter().getCount());
    }

    @Test
    public void historyClearEmptiesIt() throws Exception {
        Navit navit = startNavit();
        // A search result is handed to Navit without running SearchActivity, which is enough for
        // "Old place" to show up in history.
        Intent picked = new Intent().putExtra("lng", 5.0).putExtra("lat", 6.0).putExtra("addr", "Old place");
        shadowOf(navit).clickMenuItem(R.string.optionsmenu_address_search);
        shadowOf(navit).receiveResult(shadowOf(navit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        SearchActivity search = openSearch(navit);
        clickItem(list(search), 3);
        Button clear = (Button) search.findViewById(R.id.search_activity_title_button);
        // The wait also requires an adapter, because the getCount call on the next line needs one.
        waitFor(() -> clear.getVisibility() == View.VISIBLE && list(search).getAdapter() != null);
        assertEquals(1, list(search).getAdapter().getCount());
        clickItem(list(search), 0);
        assertEquals("Old place", shadowOf(search).getResultIntent().getStringExtra("addr"));
        // Clear is the same title button. After confirming, both the list and the history table
        // must be empty.
        touch(clear);
        confirm();
        waitFor(() -> list(search).getAdapter().getCount() == 0);
        assertEquals(0, NavitDatabase.GetDB(null, "Navit").query("history", null, null, null, null, null, null).getCount());
    }

    @Test
    public void distanceAndStoredCoordinateRules() {
        GeoCoord a = new GeoCoord(), b = new GeoCoord();
        b.SetValues(1, 0);
        // One degree of arc on a 6378137 m radius is about 111319.49 m, and delta 0 demands
        // exactly the literal 111319.4908.
        assertEquals(111319.4908, SearchActivity.GetDistanceFromGeoCoord(a, b), 0);
        b.SetValues(0, 90);
        // Points 90 degrees apart are a quarter of a great circle, R * pi / 2.
        assertEquals(6378137 * Math.PI / 2, SearchActivity.GetDistanceFromGeoCoord(a, b), 1e-3);

        GeoCoord middle = SearchActivity.GetGeoCoordFromDBData(1 << 30, 1 << 30);
        assertEquals(0, middle.lng, 1e-9);
        assertEquals(0, middle.lat, 1e-9);
        // Stored (0, 0) is the top-left corner: longitude -180 and latitude atan(sinh(pi)), about
        // 85.0511 degrees, the top edge of the square Mercator grid.
        GeoCoord corner = SearchActivity.GetGeoCoordFromDBData(0, 0);
        assertEquals(-180, corner.lng, 1e-9);
        assertEquals(85.0511, corner.lat, 1e-4);
        GeoCoord negative = SearchActivity.GetGeoCoordFromDBData(0, -(1 << 30));
        // A negative y flips the sign of the sinh term: n = -2^20 gives -atan(sinh(2 pi)).
        assertEquals(Math.toDegrees(-Math.atan(Math.sinh(2 * Math.PI))), negative.lat, 1e-9);
    }
}
