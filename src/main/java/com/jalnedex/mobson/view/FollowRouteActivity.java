/*
 * Shows the current route as a list of guidance lines and hands a yes/no answer back to the
 * activity that started it. Steps come from native code, and the last one is relabelled as the
 * destination. When the intent's can_nav extra is true, a button is added at the bottom. Pressing
 * it returns go=true, while the back key returns go=false, both with RESULT_OK.
 */
package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FollowRouteActivity extends Activity {
	private boolean m_can_nav = false;
	private ListView m_listview = null;
	private Button m_go_button = null;
	private RelativeLayout m_relativeLayout = null;
	private ArrayList<RouteStepInfo> m_route_steps = null;
	/**
	 * Lets the anonymous click listener name the activity, since inside it this would be the
	 * listener.
	 */
	private FollowRouteActivity thiz = this;

	/**
	 * Implemented in native code; onCreate reads its last element, so it must return at least one
	 * step.
	 */
	public native ArrayList<RouteStepInfo> GetRouteInfo();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before the content view is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		m_relativeLayout = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.route_info, null);
		setContentView(m_relativeLayout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.follow_route_activity_title);

		m_can_nav = getIntent().getBooleanExtra("can_nav", false);
		m_route_steps = GetRouteInfo();
		// The last entry is swapped for a new step built from it, named Destination.
		RouteStepInfo last_step = new RouteStepInfo(
				m_route_steps.get(m_route_steps.size() - 1));
		last_step.setStreetName("Destination");
		m_route_steps.set(m_route_steps.size() - 1, last_step);

		m_listview = (ListView) findViewById(R.id.route_info_listview_id);
		m_listview.setAdapter(new RouteStepAdapter(this, m_route_steps));

		if (m_can_nav == true) {
			m_go_button = new Button(this);
			m_go_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(thiz, Navit.class);
					intent.putExtra("go", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			// The button needs an id so the list can be placed above it with the ABOVE rule.
			m_go_button.setId(R.string.start_trip_button_id);
			m_go_button.setText("Click Here to Follow this Route");
			RelativeLayout.LayoutParams go_para = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			go_para.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			m_relativeLayout.addView(m_go_button, go_para);
			// Pins the list from the top down to the button so the two don't overlap.
			RelativeLayout.LayoutParams listview_para = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			listview_para.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			listview_para.addRule(RelativeLayout.ABOVE, m_go_button.getId());
			m_listview.setLayoutParams(listview_para);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not auto-repeats, sets the result; the event still goes to
		// the superclass afterward.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(thiz, Navit.class);
			intent.putExtra("go", false);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class RouteStepAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<RouteStepInfo> dataList;

		public RouteStepAdapter(Context context,
				ArrayList<RouteStepInfo> dataList) {
			this.dataList = dataList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Reuses a recycled row when one is given, refilling only its text.
			if (convertView == null) {
				view = inflater.inflate(R.layout.route_info_list_item, null);
			} else {
				view = convertView;
			}
			TextView info = (TextView) view.findViewById(R.id.guide_info_id);
			info.setText(dataList.get(position).getGuideInfo());
			return view;
		}
	}
}
