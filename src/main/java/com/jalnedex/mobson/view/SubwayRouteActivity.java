package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the subway stations nearest to the current position, which comes as the "lng" and "lat"
 * extras. Without them there is no position and the list is empty.
 */
public class SubwayRouteActivity extends Activity {
	private static GeoCoord m_now_position = null;

	public static GeoCoord GetNowPosition() {
		return m_now_position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subway_route_activity);

		Intent intent = getIntent();
		m_now_position = null;
		if (intent.hasExtra("lng") && intent.hasExtra("lat")) {
			m_now_position = new GeoCoord();
			m_now_position.SetValues(intent.getDoubleExtra("lng", 0.0),
					intent.getDoubleExtra("lat", 0.0));
		}

		ListView listView = (ListView) findViewById(R.id.subway_route_activity_list_view_id);
		listView.setAdapter(new StationAdapter(this, NavitDatabase.GetNearbyStations()));
	}

	private class StationAdapter extends BaseAdapter {
		private ArrayList<SubwayStation> dataList;
		private LayoutInflater inflater;

		public StationAdapter(Context context, ArrayList<SubwayStation> dataList) {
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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.subway_route_station_with_dis_list_item, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.subway_route_station_with_dis_list_item_text_id);
			name.setText(dataList.get(position).name);
			TextView dis = (TextView) convertView.findViewById(R.id.subway_route_station_with_dis_list_item_dis_id);
			dis.setText(String.format("%.1f km", SortByDis.Distance(dataList.get(position)) / 1000.0));
			return convertView;
		}
	}
}
