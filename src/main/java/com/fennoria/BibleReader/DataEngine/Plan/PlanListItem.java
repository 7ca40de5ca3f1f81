/*
 * Inflates one plan list row and exposes its section header, text and check box for a caller to
 * fill.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.R;

public class PlanListItem {
	private final TextView mHeader;
	private final TextView mItemText;
	private final CheckBox mCheckBox;

	public PlanListItem(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.ed_plan_row, null);
		mHeader = (TextView) view.findViewById(R.id.ed_plan_row_section);
		mItemText = (TextView) view.findViewById(R.id.ed_plan_text);
		mCheckBox = (CheckBox) view.findViewById(R.id.ed_plan_checkbox);
	}

	/**
	 * A non-zero type is used as the header's background colour and shows the header, with null
	 * text keeping the old text; zero hides it.
	 */
	public void setHeader(String text, int type) {
		if (type != 0) {
			if (text != null)
				mHeader.setText(text);
			mHeader.setBackgroundColor(type);
			mHeader.setVisibility(View.VISIBLE);
		} else {
			mHeader.setVisibility(View.GONE);
		}
	}

	public void setItemText(CharSequence text) {
		mItemText.setText(text);
	}

	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}
}
