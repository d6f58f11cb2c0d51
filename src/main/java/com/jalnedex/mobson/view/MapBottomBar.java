/*
 * Inflates the map's bottom bar and keeps its four buttons in an array by index: 0 me, 1 reset, 2
 * navigation, 3 setting. Callers fetch the root view and attach listeners by index, and any index
 * outside 0 to 3 throws.
 */
package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class MapBottomBar {
	private View view = null;
	private Button[] buttons = new Button[4];

	public MapBottomBar(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the attach flag has no effect.
		view = inflater.inflate(R.layout.map_bottom_bar, null, true);
		buttons[0] = (Button) view.findViewById(R.id.bottom_bar_button_me);
		buttons[1] = (Button) view.findViewById(R.id.bottom_bar_button_reset);
		buttons[2] = (Button) view.findViewById(R.id.bottom_bar_button_navigation);
		buttons[3] = (Button) view.findViewById(R.id.bottom_bar_button_setting);
	}

	public View getView() {
		return view;
	}

	public Button getButton(int i) {
		return buttons[i];
	}

	public void SetButtonOnClickListener(int button_idx, View.OnClickListener onClickListener) {
		buttons[button_idx].setOnClickListener(onClickListener);
	}
}
