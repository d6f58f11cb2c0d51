package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The map view. It hands positions, the route and the settings to the map engine, turns a long
 * press into a coordinate for the long-press menu, and takes the results of the search and the
 * route list.
 */
public class NavitGraphics extends View implements NavitActivityResult {
	// Colour matrices for buttons: a pressed button is drawn darker, a released one unchanged.
	public static float[] BT_SELECTED = new float[] {
			1, 0, 0, 0, -50,
			0, 1, 0, 0, -50,
			0, 0, 1, 0, -50,
			0, 0, 0, 1, 0 };
	public static float[] BT_NOT_SELECTED = new float[] {
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 1, 0 };

	private Navit navit;
	private GeoCoord m_long_press_geo = new GeoCoord();
	private boolean m_has_destination = false;

	native void SetPosition(double lng, double lat);
	private native void SetStart(double lng, double lat);
	private native void SetDestination(double lng, double lat);
	private native void ResetRoute();
	private native void SetNavigationMode(String mode);
	private native void StartNavigation();
	// Returns {lng, lat} of the screen point (x, y) on a view of width x height pixels.
	private native double[] ScreenToGeo(int x, int y, int width, int height);

	private GestureDetector m_gesture_detector = new GestureDetector(getContext(),
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					double[] geo = ScreenToGeo((int) e.getX(), (int) e.getY(), getWidth(), getHeight());
					m_long_press_geo.SetValues(geo[0], geo[1]);
					navit.ShowLongPressMenu(geo[0] + ", " + geo[1]);
				}
			});

	public NavitGraphics(Navit navit) {
		super(navit);
		this.navit = navit;
		setBackgroundColor(Color.rgb(236, 232, 220));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return m_gesture_detector.onTouchEvent(event);
	}

	public GeoCoord getLongPressGeo() {
		return m_long_press_geo;
	}

	public void SetLongPressToStart() {
		SetStart(m_long_press_geo.lng, m_long_press_geo.lat);
	}

	public void SetLongPressToEnd() {
		SetDestination(m_long_press_geo.lng, m_long_press_geo.lat);
		m_has_destination = true;
	}

	public boolean HasDestination() {
		return m_has_destination;
	}

	// Clears the start, the destination and the guidance.
	public void ClearRoute() {
		ResetRoute();
		m_has_destination = false;
	}

	public void SettingChanged() {
		SetNavigationMode(NavitDatabase.config_navigation_mode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		if (requestCode == R.string.optionsmenu_address_search) {
			// The chosen place becomes the destination and is kept in the search history.
			double lng = data.getDoubleExtra("lng", 0.0);
			double lat = data.getDoubleExtra("lat", 0.0);
			SetDestination(lng, lat);
			m_has_destination = true;
			ContentValues values = new ContentValues();
			values.put("address", data.getStringExtra("addr"));
			values.put("lng", String.valueOf(lng));
			values.put("lat", String.valueOf(lat));
			NavitDatabase.GetDB(navit, "Navit").insert("history", null, values);
		} else if (requestCode == R.string.follow_route && data.getBooleanExtra("go", false)) {
			StartNavigation();
		}
	}
}
