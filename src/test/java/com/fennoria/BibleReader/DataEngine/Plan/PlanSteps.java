package com.fennoria.BibleReader.DataEngine.Plan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Host;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

/** Steps the plan, reminder and widget tests share, done on the plan screens as a user does them. */
public final class PlanSteps {
	/** The plan package of the stand-in server and its name. */
	public static final String PACKAGE = "com.fennoria.inapp.plan.bibleyear", NAME = "每日讀經";

	/** Puts the local time between 12:00 and 13:00 (a named zone, as a device has), so a reminder at 13:30 is later the same day; returns the zone to restore. */
	public static TimeZone noon() {
		TimeZone old = TimeZone.getDefault();
		int east = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(east == 0 ? "Etc/GMT" : String.format("Etc/GMT%+d", -east)));
		return old;
	}

	public static ListView list(Host host, int id) {
		return (ListView) host.top().findViewById(id);
	}

	public static void row(Host host, int listId, int position) {
		ListView list = list(host, listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.settle();
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public static void answer(Host host, int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		host.settle();
	}

	/** From the main menu: the plan list, then the named plan; a plan opened the first time asks for a translation. */
	public static PlanController open(Host host, String name) {
		host.menu(3);
		ListView list = list(host, R.id.ed_list_list);
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ed_plan_text)).getText().toString().equals(name)) {
				row(host, R.id.ed_list_list, i);
				break;
			}
		}
		if (dialog() != null) {
			answer(host, DialogInterface.BUTTON_POSITIVE);
			row(host, R.id.ed_list_list, 0);
			row(host, R.id.ed_list_list, 0);
			host.tap(host.top().findViewById(R.id.ed_list_img_button));
		}
		return (PlanController) host.top();
	}

	/** Clears the ticks (key 1), ticks the given entries and sets the reminder. */
	public static void setUp(Host host, int hour, int minute, boolean remind, int... entries) {
		host.tap(host.top().findViewById(R.id.ed_data_key1));
		answer(host, DialogInterface.BUTTON_POSITIVE);
		ListView list = list(host, R.id.list);
		for (int entry : entries) {
			list.getAdapter().getView(3 + entry, null, list).findViewById(R.id.ed_plan_checkbox).performClick();
		}
		time(host, hour, minute);
		((CompoundButton) list.getChildAt(0).findViewById(R.id.ed_plan_notify_enable)).setChecked(remind);
		host.settle();
	}

	/** Taps the reminder row and picks the time. */
	public static void time(Host host, int hour, int minute) {
		row(host, R.id.list, 0);
		TimePickerDialog picker = (TimePickerDialog) dialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}
}
