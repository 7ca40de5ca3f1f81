/*
 * Walks the reading-plan screens from main menu entry 3 as a user does. Rows of the plan list and
 * its pickers are clicked by position, dates are set through DatePickerDialog, and the image
 * button at the top acts on the choices. A plan made from a range is saved as user plan 2, opened
 * in PlanController and deleted, after which its file under the user plans path must be gone.
 * Positions follow the screen layouts, so the row calls only make sense in this order.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.System.PathDefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plan list, a new user plan from a range, the range refused without days, deleting it. */
@RunWith(RobolectricTestRunner.class)
public class BiblePlanTest {
	private final Host host = new Host();

	private void row(int position) {
		ListView list = (ListView) host.top().findViewById(R.id.ed_list_list);
		// Passes a real row view from the adapter, so listeners that read the clicked view get
		// one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.settle();
	}

	private void date(int row, int day) {
		row(row);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January for DatePickerDialog; only the day changes between calls.
		picker.updateDate(2027, 0, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog is still the latest one, so only a dialog that is showing counts.
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void userPlanIsMadeFromARangeListedOpenedAndDeleted() {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		host.menu(3);
		row(0);						// make a new plan: translation only, no dates
		row(0);
		row(0);
		host.tap(host.top().findViewById(R.id.ed_list_img_button));
		assertTrue(host.top() instanceof BiblePlan);
		// Without dates the screen stays on BiblePlan and opens nothing.
		assertEquals(null, dialog());	// nothing to make without dates

		row(0);
		row(0);
		row(0);						// the bundled translation
		row(1);
		row(1);
		row(0);						// from Genesis 1
		row(2);
		row(1);
		row(1);						// to Genesis 2
		date(3, 1);
		date(4, 1);					// a range without days
		// Start and end on the same day give a range with no days, refused with the fifth message
		// of ed_range_alert_msg.
		assertEquals(host.app.getResources().getStringArray(R.array.ed_range_alert_msg)[4], shadowOf((AlertDialog) dialog()).getMessage().toString());
		dialog().dismiss();
		date(4, 2);
		host.tap(host.top().findViewById(R.id.ed_list_img_button));
		// With the end moved to the second day the range is two days; context item 2 saves it as
		// user plan 2.
		host.top().onContextItemSelected(new RoboMenuItem(2));	// save as user plan 2
		// Settles up to 20 times while a dialog such as progress still shows; the bound keeps a
		// stuck dialog from hanging the test.
		for (int i = 0; i < 20 && dialog() != null; i++) host.settle();
		String name = host.app.getString(R.string.ed_plan_custom_fullname) + " (2)";
		assertTrue(host.screen(), host.screen().contains(name));

		row(1);
		assertTrue(host.top() instanceof PlanController);
		ListView schedule = (ListView) host.top().findViewById(R.id.list);
		assertEquals(3 + 2, schedule.getAdapter().getCount());	// reminder, translation, today, then two days
		// Key 3 on the schedule deletes the plan once its confirmation is accepted, returning to
		// the plan list.
		host.tap(host.top().findViewById(R.id.ed_data_key3));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.top() instanceof BiblePlan);
		assertFalse(host.screen().contains(name));
		// The file name carries the plan number, two digits: plan 2 is user02.plan.
		assertFalse(new File(PathDefs.getPlansPath("user", true), "user02.plan").exists());
	}
}
