package com.fennoria.BibleReader.DataEngine.Plan;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.SchemeLoader;
import com.fennoria.BibleReader.System.DisplayText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static com.fennoria.BibleReader.DataEngine.Plan.PlanSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A plan's schedule: ticks, reminder, translation, today, an entry's text and photo, the standalone mode. */
@RunWith(RobolectricTestRunner.class)
public class PlanControllerTest {
	/**
	 * Holds the zone noon() replaced, which restoreZone sets back.
	 */
	private final TimeZone zone = noon();
	private final Host host = new Host();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private String text(int id) {
		// Settles up to 20 times until the view has text, since content is filled in after the
		// screen opens; gives the empty text if it never comes.
		for (int i = 0; i < 20 && ((TextView) host.top().findViewById(id)).getText().length() == 0; i++) host.settle();
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void scheduleKeepsTicksAndReminderShowsEntriesAndStandaloneMarksRead() {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		Fixture.install(host, PACKAGE);
		open(host, NAME);
		// Clears the ticks, ticks entry 0 and turns the reminder on at 13:00.
		setUp(host, 13, 0, true, 0);
		time(host, 13, 30);	// a new time with the switch on keeps it on
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// Today at 13:30:00.000. Under the noon zone this is later than now, so the alarm must
		// fall on this day.
		Calendar due = Calendar.getInstance();
		due.set(Calendar.HOUR_OF_DAY, 13);
		due.set(Calendar.MINUTE, 30);
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		assertEquals(due.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

		row(host, R.id.list, 1);					// translation: the same one again
		row(host, R.id.ed_list_list, 0);
		row(host, R.id.ed_list_list, 0);
		host.tap(host.top().findViewById(R.id.ed_list_img_button));
		ListView list = list(host, R.id.list);
		// Row 1 shows the translation's display name.
		assertEquals(DisplayText.bible("cuv"), ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.ed_plan_text)).getText().toString());
		row(host, R.id.list, 2);					// today
		String today = DisplayText.date(new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()), false);
		// The date is read from the row just after the selected position once today is tapped.
		assertEquals(today, ((TextView) list.getAdapter().getView(list.getSelectedItemPosition() + 1, null, list).findViewById(R.id.ed_plan_text)).getText().toString());

		row(host, R.id.list, 3);					// the first entry: its text and photo
		assertTrue(text(R.id.contentField), text(R.id.contentField).contains(DisplayText.bible("cuv.Gen.1", false)));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.photoField).getVisibility());
		host.back();
		host.back();
		// One ticked entry of 366 is 100 / 366 ≈ 0.273, which "%3.1f%%" prints as 0.3%.
		assertTrue(host.screen(), host.screen().contains(String.format("%3.1f%%", 100f / 366)));
		host.back();

		open(host, NAME);
		list = list(host, R.id.list);
		// After reopening, entry 0 (row 3) is still ticked and the reminder keeps its time and
		// switch.
		assertTrue(((CheckBox) list.getAdapter().getView(3, null, list).findViewById(R.id.ed_plan_checkbox)).isChecked());
		View reminder = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) reminder.findViewById(R.id.ed_plan_text)).getText().toString().endsWith(android.text.format.DateFormat.getTimeFormat(host.app).format(due.getTime())));
		assertTrue(((CompoundButton) reminder.findViewById(R.id.ed_plan_notify_enable)).isChecked());
		host.back();
		host.back();

		String path = "/bibleyear/0000-01-02";
		// The sig parameter is genInfoSignature over the host and the path, so the link is
		// accepted.
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("chinesebible://plan" + path + "?sig="
				+ SecretBox.genInfoSignature(new ArrayList<>(Arrays.asList("plan", path)), "chinesebible"))).setClass(host.app, SchemeLoader.class));
		assertTrue(host.top() instanceof PlanController);
		assertTrue(text(R.id.contentField), text(R.id.contentField).contains("伊甸園"));
		host.back();
		// Leaving a plan day opened by link asks whether to mark it read.
		assertEquals(host.app.getString(R.string.ed_plan_standalone_mark_it), text(dialog(), android.R.id.message));
		answer(host, DialogInterface.BUTTON_POSITIVE);
		Cursor record = UserDatabase.getInstance().queryPlanRecord("bibleyear");
		record.moveToFirst();
		// The record's donelist holds the entry ticked earlier and the day just marked, each ended
		// by a semicolon.
		assertEquals("0000-01-01;0000-01-02;", record.getString(record.getColumnIndex("donelist")));
	}

	@Test
	public void anUpdateWithoutDoneOrReminderKeepsTheStoredOnes() {
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		UserDatabase db = UserDatabase.getInstance();
		db.updatePlanRecord("bibleyear", "cuv", "07:30", true, 0.5f, "0000-01-01;");
		// Only trans_id changes. A null time, false switch, done of -1 and null donelist leave
		// 07:30, Y, 0.5 and the stored list in place.
		db.updatePlanRecord("bibleyear", "kjv", null, false, -1, null);
		Cursor record = db.queryPlanRecord("bibleyear");
		record.moveToFirst();
		assertEquals("kjv", record.getString(record.getColumnIndex("trans_id")));
		assertEquals("07:30", record.getString(record.getColumnIndex("notify_time")));
		assertEquals("Y", record.getString(record.getColumnIndex("notify_enable")));
		assertEquals(0.5f, record.getFloat(record.getColumnIndex("done")), 0f);
		assertEquals("0000-01-01;", record.getString(record.getColumnIndex("donelist")));
	}

	private static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
