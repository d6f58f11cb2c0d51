package com.jalnedex.mobson.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

public class MapScreenTest extends NavitTestCase {
    static NavitGraphics mapView(Activity navit) {
        ViewGroup map = (ViewGroup) ((ViewGroup) navit.findViewById(android.R.id.content)).getChildAt(0);
        return (NavitGraphics) map.getChildAt(0);
    }

    static Button button(Activity navit, int id) {
        return (Button) navit.findViewById(id);
    }

    // Long-presses the point dx pixels right of and dy pixels below the view's centre.
    static void longPress(NavitGraphics view, int dx, int dy) {
        ShadowLooper.idleMainLooper();
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                view.getWidth() / 2 + dx, view.getHeight() / 2 + dy, 0));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    // Starts the route list as the navigation button does and returns its started intent.
    static Intent openRoute(Navit navit) {
        button(navit, R.id.bottom_bar_button_navigation).performClick();
        return shadowOf(navit).getNextStartedActivity();
    }

    @Test
    public void startShowsMapViewAndBottomBar() {
        Navit navit = startNavit();
        assertNotNull(mapView(navit));
        for (int id : new int[] {R.id.bottom_bar_button_me, R.id.bottom_bar_button_reset,
                R.id.bottom_bar_button_navigation, R.id.bottom_bar_button_setting})
            assertTrue(button(navit, id).isShown());
        assertTrue(new java.io.File(NavitDatabase.DB_PATH).isDirectory());
    }

    @Test
    public void longPressShowsMenuWithTheCoordinateAndBackReturnsToMap() {
        setLocation(LocationManager.GPS_PROVIDER, 114.0, 22.0);
        Navit navit = startNavit();
        button(navit, R.id.bottom_bar_button_me).performClick();
        NavitGraphics map = mapView(navit);
        longPress(map, 100, -200);
        assertEquals(114.01, map.getLongPressGeo().lng, 1e-9);
        assertEquals(22.02, map.getLongPressGeo().lat, 1e-9);
        assertTrue(navit.findViewById(R.id.set_as_start_point).isShown());
        assertTrue(navit.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back()));
        assertFalse(LongPressMenuLayout.VISIBLE);
        assertTrue(map.isShown());
    }

    @Test
    public void longPressAddsFavoriteWithItsCoordinate() {
        Navit navit = startNavit();
        NavitGraphics map = mapView(navit);
        longPress(map, 0, 0);
        GeoCoord geo = map.getLongPressGeo();
        navit.findViewById(R.id.add_to_favorite).performClick();
        assertTrue(map.isShown());
        android.database.Cursor c = NavitDatabase.GetDB(navit, "Navit").query("favorite",
                new String[] {"address", "lng", "lat"}, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(geo.lng + ", " + geo.lat, c.getString(0));
        assertEquals(String.valueOf(geo.lng), c.getString(1));
        assertEquals(String.valueOf(geo.lat), c.getString(2));
    }

    // Position (114, 22); by long press, start 0.01 degree west of it and destination 0.01 east.
    static Navit startWithRoute() {
        setLocation(LocationManager.GPS_PROVIDER, 114.0, 22.0);
        Navit navit = startNavit();
        button(navit, R.id.bottom_bar_button_me).performClick();
        button(navit, R.id.bottom_bar_button_reset).performClick();
        NavitGraphics map = mapView(navit);
        longPress(map, -100, 0);
        navit.findViewById(R.id.set_as_start_point).performClick();
        longPress(map, 100, 0);
        navit.findViewById(R.id.set_as_end_point).performClick();
        return navit;
    }

    @Test
    public void routeRunsFromLongPressStartToEndAndKeepsItsLastGuide() {
        Navit navit = startWithRoute();
        assertTrue(mapView(navit).isShown());

        Intent intent = openRoute(navit);
        assertEquals(FollowRouteActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("can_nav", false));
        FollowRouteActivity route = Robolectric.buildActivity(FollowRouteActivity.class, intent).setup().get();
        ArrayList<RouteStepInfo> steps = route.GetRouteInfo();
        assertEquals(113.99, steps.get(0).getCoord().lng, 1e-9);
        assertEquals(114.01, steps.get(1).getCoord().lng, 1e-9);
        // 0.02 degree of longitude at 22 degrees north is about 2064 m.
        assertEquals(2064.3, steps.get(0).getDistance(), 0.5);
        ListView list = (ListView) route.findViewById(R.id.route_info_listview_id);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Car: go straight on for 2064 m", row(list, 0, R.id.guide_info_id));
        assertEquals("Arrive at destination", row(list, 1, R.id.guide_info_id));
    }

    @Test
    public void followStartsGuidanceAndBackChangesNothing() {
        Navit navit = startWithRoute();

        Intent intent = openRoute(navit);
        FollowRouteActivity route = Robolectric.buildActivity(FollowRouteActivity.class, intent).setup().get();
        route.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back());
        assertFalse(shadowOf(route).getResultIntent().getBooleanExtra("go", true));
        shadowOf(navit).receiveResult(intent, shadowOf(route).getResultCode(), shadowOf(route).getResultIntent());
        assertEquals(113.99, route.GetRouteInfo().get(0).getCoord().lng, 1e-9);

        intent = openRoute(navit);
        route = Robolectric.buildActivity(FollowRouteActivity.class, intent).setup().get();
        route.findViewById(R.string.start_trip_button_id).performClick();
        assertTrue(shadowOf(route).getResultIntent().getBooleanExtra("go", false));
        shadowOf(navit).receiveResult(intent, shadowOf(route).getResultCode(), shadowOf(route).getResultIntent());
        // While guiding, the route runs from the current position.
        assertEquals(114.0, route.GetRouteInfo().get(0).getCoord().lng, 1e-9);
    }

    @Test
    public void navigationWithoutDestinationOrAfterResetSaysNoDestination() {
        Navit navit = startNavit();
        button(navit, R.id.bottom_bar_button_navigation).performClick();
        assertEquals(navit.getString(R.string.no_destination), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(navit).getNextStartedActivity());

        NavitGraphics map = mapView(navit);
        longPress(map, 100, 0);
        navit.findViewById(R.id.set_as_end_point).performClick();
        Intent intent = openRoute(navit);
        // No position fix: the route list comes without its follow button.
        assertFalse(intent.getBooleanExtra("can_nav", true));
        button(navit, R.id.bottom_bar_button_reset).performClick();
        ShadowToast.reset();
        button(navit, R.id.bottom_bar_button_navigation).performClick();
        assertEquals(navit.getString(R.string.no_destination), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void meHandsThePositionToTheEngineOrSaysNoFix() {
        Navit navit = startNavit();
        button(navit, R.id.bottom_bar_button_me).performClick();
        assertEquals(navit.getString(R.string.map_no_fix), ShadowToast.getTextOfLatestToast());

        setLocation(LocationManager.NETWORK_PROVIDER, 10.5, 20.25);
        button(navit, R.id.bottom_bar_button_me).performClick();
        NavitGraphics map = mapView(navit);
        longPress(map, 0, 0);
        assertEquals(10.5, map.getLongPressGeo().lng, 1e-9);
        assertEquals(20.25, map.getLongPressGeo().lat, 1e-9);
    }

    @Test
    public void currentPositionPrefersGpsAndFallsBackToTheNetwork() {
        Navit navit = startNavit();
        LocationManager manager = (LocationManager) navit.getSystemService(Context.LOCATION_SERVICE);
        assertNull(new GetCurrentPosition(navit).GetCurrentPos());
        setLocation(LocationManager.NETWORK_PROVIDER, 1.0, 2.0);
        assertEquals(1.0, new GetCurrentPosition(navit).GetCurrentPos().lng, 0);
        setLocation(LocationManager.GPS_PROVIDER, 3.0, 4.0);
        GeoCoord gps = new GetCurrentPosition(navit).GetCurrentPos();
        assertEquals(3.0, gps.lng, 0);
        assertEquals(4.0, gps.lat, 0);
        // GPS on without a last fix gives the network fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals(2.0, new GetCurrentPosition(navit).GetCurrentPos().lat, 0);
    }

    @Test
    public void navigationModeSettingReachesTheRouteGuide() {
        Navit navit = startNavit();
        button(navit, R.id.bottom_bar_button_reset).performClick();
        NavitDatabase.SetConfigNavigationMode(navit, "Bike");
        NavitGraphics map = mapView(navit);
        longPress(map, 0, 0);
        // Set as end runs SettingChanged first.
        navit.findViewById(R.id.set_as_end_point).performClick();
        FollowRouteActivity route = Robolectric.buildActivity(FollowRouteActivity.class, openRoute(navit)).setup().get();
        assertTrue(route.GetRouteInfo().get(0).getGuideInfo().startsWith("Bike: "));
    }

    @Test
    public void settingsAreSeededOnceAndKeptOnTheNextOpen() throws Exception {
        Navit navit = startNavit();
        assertEquals("Car", NavitDatabase.config_navigation_mode);
        assertEquals(1, NavitDatabase.config_rotate);
        NavitDatabase.SetConfigUnit(navit, "mi");
        NavitDatabase.SetConfigRotate(navit, 0);
        NavitDatabase.config_unit = null;
        resetApp();
        NavitDatabase.GetDB(navit, "Navit");
        assertEquals("mi", NavitDatabase.config_unit);
        assertEquals(0, NavitDatabase.config_rotate);
        android.database.Cursor c = NavitDatabase.GetDB(navit, "Navit").query("config", null, null, null, null, null, null);
        assertEquals(10, c.getCount());
    }

    @Test
    public void headingViewsTurnOnlyWithBothSensors() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Navit plain = startNavit();
        ViewGroup map = (ViewGroup) mapView(plain).getParent();
        assertFalse(((NowPositionPoint) map.getChildAt(1)).GetNorthable());

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        Navit navit = startNavit();
        map = (ViewGroup) mapView(navit).getParent();
        NowPositionPoint point = (NowPositionPoint) map.getChildAt(1);
        Compass compass = (Compass) map.getChildAt(2);
        assertTrue(point.GetNorthable());
        shadowOf(sensors).sendSensorEventToListeners(event(accelerometer, 0f, 0f, 9.81f));
        assertEquals(0f, compass.degree, 0f);
        // The field points along the device's x axis, so the device's top faces west.
        shadowOf(sensors).sendSensorEventToListeners(event(magnetometer, 30f, 0f, -40f));
        assertEquals(-90f, point.degree, 0.5f);
        assertEquals(90f, compass.degree, 0.5f);

        // The map giving way to the map data stops both views' sensors; back starts them again.
        button(navit, R.id.bottom_bar_button_setting).performClick();
        assertFalse(shadowOf(sensors).hasListener(point) || shadowOf(sensors).hasListener(compass));
        navit.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back());
        assertTrue(shadowOf(sensors).hasListener(point, magnetometer) && shadowOf(sensors).hasListener(compass, accelerometer));
    }

    static SensorEvent event(Sensor sensor, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build();
    }

    @Test
    public void routeStepDirectionsMapIndexesAndOnlyTurnsHaveWords() {
        RouteStepInfo step = new RouteStepInfo();
        assertEquals("", step.getDirectionWords());
        int[] indexes = {0, 1, 8, 9, 16, 17, 18, 19, 20, 21, 22, 23, 24};
        RouteStepInfo.eRouteDirection[] directions = {
                RouteStepInfo.eRouteDirection.eRouteDirection_None,
                RouteStepInfo.eRouteDirection.roundabout_r1, RouteStepInfo.eRouteDirection.roundabout_r8,
                RouteStepInfo.eRouteDirection.roundabout_l1, RouteStepInfo.eRouteDirection.roundabout_l8,
                RouteStepInfo.eRouteDirection.eRouteDirection_LeftUp, RouteStepInfo.eRouteDirection.eRouteDirection_Left,
                RouteStepInfo.eRouteDirection.eRouteDirection_Left_Backward, RouteStepInfo.eRouteDirection.eRouteDirection_RightUp,
                RouteStepInfo.eRouteDirection.eRouteDirection_Right, RouteStepInfo.eRouteDirection.eRouteDirection_Right_Backward,
                RouteStepInfo.eRouteDirection.eRouteDirection_Backward, RouteStepInfo.eRouteDirection.eRouteDirection_Forward};
        String[] words = {"", "", "", "", "", "Turn slightly left and go", "Turn left", "Turn left and back",
                "Turn slightly right and go", "Turn right", "Turn right and back", "", ""};
        for (int i = 0; i < indexes.length; i++) {
            step.setDirection(indexes[i]);
            assertEquals(directions[i], step.getDirection());
            assertEquals(words[i], step.getDirectionWords());
        }
        step.setDirection(25);
        assertEquals(RouteStepInfo.eRouteDirection.eRouteDirection_Forward, step.getDirection());
    }
}
