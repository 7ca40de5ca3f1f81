/*
 * Logs the milliseconds of uptime elapsed since the last init call through Cat.t; the shared
 * instance d holds a single start time for all callers.
 */
package com.fennoria.BibleReader.Common.Tools;

import android.os.SystemClock;

public class StopWatch {
	public static StopWatch d = new StopWatch();
	private long mTimer;
	public void init(String msg) {
		mTimer = SystemClock.uptimeMillis();
		Cat.t("initialized at "+msg);
	}
	
	public void take (String msg) {
		Cat.t("take at "+msg+":"+(SystemClock.uptimeMillis()-mTimer)+"ms");
	}
}
