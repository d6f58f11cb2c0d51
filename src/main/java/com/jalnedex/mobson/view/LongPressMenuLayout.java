/*
 * A menu layout of three actions for a point chosen by a long press on the map. init must run once
 * the layout's children exist, since it looks up the buttons by id and wires their listeners. Each
 * action clears the static VISIBLE flag and puts the activity's earlier layout back. The two point
 * actions pass the choice to NavitGraphics, and the favourite action writes a database row.
 */
package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class LongPressMenuLayout extends RelativeLayout {
	private Activity activity;
	private RelativeLayout last_layout;
	private Button m_set_as_start_point;
	private Button m_set_as_end_point;
	private Button m_add_to_favorite;
	private NavitGraphics navit_graphics;
	/**
	 * Shared by every instance: true from init until a button or the back key closes the menu.
	 */
	public static boolean VISIBLE = false;
	String address;

	public LongPressMenuLayout(Context context) {
		super(context);
	}

	public LongPressMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongPressMenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must be called before any click, since the listeners use the fields set here.
	 */
	public void init(Activity activity, RelativeLayout last_layout,
			NavitGraphics navit_graphics, String address) {
		VISIBLE = true;
		this.address = address;
		this.activity = activity;
		this.last_layout = last_layout;
		this.navit_graphics = navit_graphics;
		m_set_as_start_point = (Button) findViewById(R.id.set_as_start_point);
		m_set_as_start_point.setOnClickListener(new OnSetAsStart());
		m_set_as_end_point = (Button) findViewById(R.id.set_as_end_point);
		m_set_as_end_point.setOnClickListener(new OnSetAsEnd());
		m_add_to_favorite = (Button) findViewById(R.id.add_to_favorite);
		m_add_to_favorite.setOnClickListener(new OnAddToFavorite());
	}

	class OnSetAsStart implements OnClickListener {
		public void onClick(View v) {
			VISIBLE = false;
			activity.setContentView(last_layout);
			navit_graphics.SetLongPressToStart();
		}
	}

	class OnSetAsEnd implements OnClickListener {
		public void onClick(View v) {
			VISIBLE = false;
			activity.setContentView(last_layout);
			navit_graphics.SettingChanged();
			navit_graphics.SetLongPressToEnd();
		}
	}

	class OnAddToFavorite implements OnClickListener {
		public void onClick(View v) {
			VISIBLE = false;
			ContentValues values = new ContentValues();
			values.put("address", address);
			// Coordinates are stored as text, and the long-press position is read through
			// getLongPressGeo each time.
			values.put("lng", String.valueOf(navit_graphics.getLongPressGeo().lng));
			values.put("lat", String.valueOf(navit_graphics.getLongPressGeo().lat));
			NavitDatabase.GetDB(activity, "Navit").insert("favorite", null, values);
			activity.setContentView(last_layout);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean tag = false;
		// Back is consumed by returning true; any other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			VISIBLE = false;
			activity.setContentView(last_layout);
			tag = true;
		} else
			tag = super.onKeyDown(keyCode, event);
		return tag;
	}
}
