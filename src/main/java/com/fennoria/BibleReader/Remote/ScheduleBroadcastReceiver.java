/*
 * Receiver that reruns the shared scheduler with all content flags on every broadcast it gets;
 * registerForTest also attaches it to the per-minute time tick.
 */
package com.fennoria.BibleReader.Remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fennoria.BibleReader.Common.Tools.Cat;

public class ScheduleBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context a, Intent i)
	{
        Cat.d2("ScheduleBroadcastReceiver", "Receiver got called.");
        // Goes through schedule, not scheduleInForce, so repeat broadcasts on the same day return
        // early.
        Scheduler.d.schedule(a, BaseScheduler.ALL);
    }

    public static void registerForTest(Context context){
        // The minute tick reaches only receivers registered at run time.
        context.getApplicationContext().registerReceiver(new ScheduleBroadcastReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
    }

}
