/*
 * Starts the service now when an EZActivity is resumed, otherwise queues the intent until one
 * resumes.
 */
package com.fennoria.BibleReader.eazi;

import android.content.Context;
import android.content.Intent;

public class EZCompat {
	public static void startService(Context context, Intent intent) {
		if (EZActivity.isForeground())
			context.startService(intent);
		else
			EZActivity.suspendService(intent);
	}
}
