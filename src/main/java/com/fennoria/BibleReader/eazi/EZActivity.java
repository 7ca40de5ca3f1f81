/*
 * Counts resumed activities in a static deque so isForeground tells whether any is between
 * onResume and onPause. Service intents queued through suspendService while none was resumed are
 * started on the next resume.
 */
package com.fennoria.BibleReader.eazi;

import android.app.Activity;
import android.content.Intent;

import com.fennoria.BibleReader.Common.Tools.Cat;

import java.util.concurrent.ConcurrentLinkedDeque;

public class EZActivity extends Activity {
	private static ConcurrentLinkedDeque<Activity> sLiveActvity = new ConcurrentLinkedDeque<Activity>();
	private static ConcurrentLinkedDeque<Intent> sPendingIntent = new ConcurrentLinkedDeque<Intent>();

	@Override
	protected void onResume() {
		super.onResume();
		if (!sLiveActvity.contains(this))
			sLiveActvity.add(this);
		
		// This activity is already in the deque, so EZCompat starts each queued intent instead of
		// queueing it again.
		while (!sPendingIntent.isEmpty()) {
			Intent intent = sPendingIntent.poll();
			EZCompat.startService(this, intent);
		}
		
		Cat.v("EZActivity", "resume, count = " + sLiveActvity.size());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sLiveActvity.remove(this);
		Cat.v("EZActivity", "pause, count = " + sLiveActvity.size());
	}
	
	public static void suspendService(Intent intent) {
		sPendingIntent.add(intent);
	}
	
	public static boolean isForeground() {
		return !sLiveActvity.isEmpty();
	}
}
