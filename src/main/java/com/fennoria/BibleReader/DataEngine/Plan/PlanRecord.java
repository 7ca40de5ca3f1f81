/*
 * Carries one plan's progress and notification settings, built either from a cursor row or from
 * plain values.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.database.Cursor;

public class PlanRecord {
	public String planId;
	public String transId;
	public String notificationTime;
	public boolean notificationEnabled;
	public float completed = 0;
	public String doneList;

	public PlanRecord(Cursor c) {
		planId = c.getString(c.getColumnIndex("plan_id"));
		transId = c.getString(c.getColumnIndex("trans_id"));
		notificationTime = c.getString(c.getColumnIndex("notify_time"));
		// Only the string "Y" counts as enabled, so the column must hold a non-null string.
		notificationEnabled = c.getString(
				c.getColumnIndex("notify_enable"))
				.equals("Y");
		completed = c.getFloat(c.getColumnIndex("done"));
		doneList = c.getString(c.getColumnIndex("donelist"));
	}

	public PlanRecord(String planId, String transId, String time,
			boolean enabled, float done, String doneList) {
		this.planId = planId;
		this.transId = transId;
		notificationTime = time;
		notificationEnabled = enabled;
		completed = done;
		this.doneList = doneList;
	}
}
