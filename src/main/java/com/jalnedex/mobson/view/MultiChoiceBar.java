/*
 * Inflates the multi_choice_bar layout and keeps its four buttons in an array by index: 0 all, 1
 * inverse, 2 delete, 3 cancel. Callers fetch the root view and set each button's listener by
 * index, and any index outside 0 to 3 throws.
 */
package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class MultiChoiceBar {
	private View view = null;
	private Button[] buttons = new Button[4];

	public MultiChoiceBar(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.multi_choice_bar, null, true);
		buttons[0] = (Button) view.findViewById(R.id.bottom_bar_button_all);
		buttons[1] = (Button) view.findViewById(R.id.bottom_bar_button_inverse);
		buttons[2] = (Button) view.findViewById(R.id.bottom_bar_button_delete);
		buttons[3] = (Button) view.findViewById(R.id.bottom_bar_button_cancel);
	}

	public View getView() {
		return view;
	}

	public void SetButtonOnClickListener(int button_idx, View.OnClickListener onClickListener) {
		buttons[button_idx].setOnClickListener(onClickListener);
	}
}
