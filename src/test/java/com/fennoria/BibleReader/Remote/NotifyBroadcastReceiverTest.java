/*
 * Drives the minute-tick broadcast and checks that the day's plan list is written to the shared
 * widget defaults once per day. It also checks that one reminder alarm is scheduled, that its
 * notification opens the plan entry with the reading shown, and that switching the reminder off
 * cancels the alarm. Plan setup uses the PlanSteps helpers, and the default time zone is changed
 * for the test and restored afterwards.
 */
package com.fennoria.BibleReader.Remote;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.Plan.PlanController;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.MainMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.norvonia.core.storage.EZUserDefaults;

import static com.fennoria.BibleReader.DataEngine.Plan.PlanSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day's schedule once a day from the minute tick, the reminder's notification, and its tap. */
@RunWith(RobolectricTestRunner.class)
public class NotifyBroadcastReceiverTest {
	/**
	 * The zone `noon()` returns is set back as the default after the test.
	 */
	private final TimeZone zone = noon();
	private final Host host = new Host();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void dayIsScheduledOnceAndTheDueReminderNotifiesAndOpensTheEntry() throws Exception {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		Fixture.install(host, PACKAGE);
		// Today as MM-dd, as it appears in the plan key.
		String day = new SimpleDateFormat("MM-dd").format(new Date());
		open(host, NAME);
		// The done reading is the 01-01 one unless today is 01-01, in which case the next reading
		// is marked instead.
		setUp(host, 13, 30, true, day.equals("01-01") ? 1 : 0);	// one reading done, not today's
		host.back();
		host.back();
		EZUserDefaults shared = new EZUserDefaults(host.app, TodayWidget.READER_GROUP);
		shared.setObject("2000-01-01", TodayWidget.LAST_UPDATE_DT);	// the day has changed
		shared.remove(TodayWidget.TODAY_PLANS);
		shared.synchronize();
		// The minute tick is what makes the receiver check whether the day has changed.
		host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.settle();
		@SuppressWarnings("unchecked")
		List<String> plans = (List<String>) shared.objectForKey(TodayWidget.TODAY_PLANS);
		// The first entry starts with the plan, "0000-" and today's MM-dd, then the "<>"
		// separator.
		assertTrue(String.valueOf(plans), plans.get(0).startsWith("bibleyear.0000-" + day + "<>"));
		// The third "<>" field is one reading out of 366, in float form.
		assertEquals(String.valueOf(1f / 366), plans.get(0).split("<>")[2]);	// the part done, as kept
		shared.remove(TodayWidget.TODAY_PLANS);
		shared.synchronize();
		host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));	// the same day: nothing more
		host.settle();
		// On a second tick the same day nothing is rewritten, so the removed list stays absent.
		assertNull(shared.objectForKey(TodayWidget.TODAY_PLANS));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// Exactly one reminder alarm is scheduled.
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		host.settle();
		Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("讀經 ["));	// the plan's short name
		String reading = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		shown.contentIntent.send();
		host.settle();
		assertTrue(host.top() instanceof PlanController);
		TextView content = (TextView) host.top().findViewById(R.id.contentField);
		// Waits up to 20 settles for the entry's content to load.
		for (int i = 0; i < 20 && content.getText().length() == 0; i++) host.settle();
		assertTrue(content.getText() + " / " + reading, content.getText().toString().contains(reading));
		host.back();
		// Answers the question raised on leaving with the negative button, which returns to the
		// menu.
		answer(host, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.top() instanceof MainMenu);

		open(host, NAME);
		setUp(host, 13, 30, false);	// the reminder switched off
		host.back();
		// With the reminder off, the alarm is cancelled.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
