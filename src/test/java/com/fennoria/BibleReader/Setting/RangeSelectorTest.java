/*
 * Builds a RangeSelector over a bare activity with set start and end dates. It checks that the end
 * date row's picker opens at the end date and the start row's picker at the start date. It also
 * checks that list rows use 18sp text.
 */
package com.fennoria.BibleReader.Setting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.text.format.Time;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.System.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** RangeSelector, the range list of the Bible search and of a new plan. */
@RunWith(AppRunner.class)
public class RangeSelectorTest {
	@Test
	public void theEndDatePickerOpensAtTheEndDateAndRowsUseTheMediumText() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Sys.init(activity);
		RangeSelector range = new RangeSelector(activity, RangeSelector.SELECT_ALL);
		Time from = new Time();
		// Time.set(day, month, year) with a zero-based month: 1 January 2025, and below, 31
		// December 2025.
		from.set(1, 0, 2025);
		Time to = new Time();
		to.set(31, 11, 2025);
		range.initSelection(null, null, null, from, to);
		range.setDelegate(new RangeSelector.Delegate() {
			public void onRequestDialog() { }
			public void onSelected(String t, String s, String e, Time f, Time u) { }
			public void onPageSwitch(boolean main) { }
		});
		ListView list = new ListView(activity);
		list.setAdapter(range);

		// Position 4 is the end date row and position 3 the start date row; a click picks which
		// date the next picker dialog shows.
		range.onItemClick(list, null, 4, 4);
		DatePicker picker = ((DatePickerDialog) range.onCreateDatePickerDialog(activity)).getDatePicker();
		assertEquals(2025, picker.getYear());
		// Month 11 is December, as DatePicker months are zero-based.
		assertEquals(11, picker.getMonth());
		assertEquals(31, picker.getDayOfMonth());
		range.onItemClick(list, null, 3, 3);
		assertEquals(1, ((DatePickerDialog) range.onCreateDatePickerDialog(activity)).getDatePicker().getDayOfMonth());

		TwoLineListItem row = (TwoLineListItem) range.getView(0, null, list);
		// 18sp converted to pixels with scaledDensity, within half a pixel.
		assertEquals(18 * activity.getResources().getDisplayMetrics().scaledDensity, row.getText1().getTextSize(), 0.5f);
	}
}
