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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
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

    // Long-presses the view's point (x, y) on a 400 x 600 view.
    static void longPress(NavitGraphics view, int x, int y) {
        view.layout(0, 0, 400, 600);
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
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
}
