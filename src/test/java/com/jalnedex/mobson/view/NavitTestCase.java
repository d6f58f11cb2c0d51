/*
 * Prepares a fresh app for each view test under Robolectric. Before each test it clears
 * NavitDatabase's static database handles by reflection, moves the data path to the test's
 * external storage, resets two static flags and turns both location providers off. Subclasses then
 * start Navit, give it a last known location and drive its lists and keys through the static
 * helpers. waitFor connects the test thread to results that background threads post to the main
 * looper.
 */
package com.jalnedex.mobson.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test on a fresh app: Robolectric keeps the app's statics between tests and closes the
 * databases after each, so the cached databases and paths are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NavitTestCase {
    @Before
    public void resetApp() throws Exception {
        // Each name must match a static field of NavitDatabase, or getDeclaredField throws
        // NoSuchFieldException and every test fails in setup. Passing null as the target is how
        // reflection writes a static field, so no handle closed after the previous test is reused.
        for (String name : new String[] {"db_subway_instance", "db_instance", "db_poi_instance", "db_download_instance"}) {
            Field field = NavitDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The app's data folder, moved to this test's external storage.
        String folder = NavitDatabase.DB_PATH.substring(NavitDatabase.DB_PATH.lastIndexOf('/', NavitDatabase.DB_PATH.length() - 2));
        NavitDatabase.DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
        NavitDatabase.NEXT_MAP = "";
        LongPressMenuLayout.VISIBLE = false;
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Both providers start off, so a test has no location unless it calls setLocation, which
        // turns one back on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    static Navit startNavit() {
        return Robolectric.buildActivity(Navit.class).setup().get();
    }

    /**
     * Enables the provider and stores a last known fix for it; startWithPois calls it before
     * startNavit so the fix is already there when Navit starts.
     */
    static void setLocation(String provider, double lng, double lat) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(provider, true);
        Location location = new Location(provider);
        location.setLongitude(lng);
        location.setLatitude(lat);
        shadowOf(manager).setLastKnownLocation(provider, location);
    }

    // Idles the main looper until the condition holds, for work that threads post back.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, so about ten seconds plus idle time before
        // it fails; the sleep gives background threads time to finish and post.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    static void clickItem(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first applies any posted adapter changes. A fresh row view from getView is
        // passed, and the position is also used as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String row(ListView list, int position, int id) {
        // Builds the row anew instead of reading a shown child, so it also works for rows the
        // ListView hasn't laid out.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static KeyEvent back() {
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    }
}
