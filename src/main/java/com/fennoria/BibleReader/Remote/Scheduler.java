/*
 * Top of the scheduler chain, used through the single shared instance d. A normal schedule call
 * runs at most once per calendar day, tracked by the last run date in shared preferences, and
 * scheduleInForce skips that check. Past the check it records today, initialises shared app state
 * with the context, and then runs the plan and notification scheduling below it.
 */
package com.fennoria.BibleReader.Remote;

import android.content.Context;
import android.os.Build;

import app.norvonia.core.storage.EZUserDefaults;

import com.fennoria.BibleReader.System.Sys;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Scheduler extends NotificationScheduler
{
    private int sdkVersion = Build.VERSION.SDK_INT;
    public static Scheduler d = new Scheduler();

    @Override
    public void schedule(Context a, int contents) {
        scheduleInForce(a, contents, false);
    }

    public void scheduleInForce(Context a, int contents) {
        scheduleInForce(a, contents, true);
    }

    public void scheduleInForce(Context a, int contents, boolean inForce) {
        Date today = new Date();

        String day = new SimpleDateFormat("yyyy-MM-dd").format(today);
        EZUserDefaults df = new EZUserDefaults(a, "group.hk.chinesebible.ReaderToday");
        String lastUpdate = df.stringForKey("Last update date");

        if (day.equals(lastUpdate) && !inForce) {
            return;
        }

        // mark as already scheduled
        df.setObject(day, "Last update date");
        // Today is saved before scheduling runs, so a run that throws below still counts as
        // today's run.
        df.synchronize();

        Sys.initIfNullContext(a);
        super.schedule(a, contents);

    }
}
