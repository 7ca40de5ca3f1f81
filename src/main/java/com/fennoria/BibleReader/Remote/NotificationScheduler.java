/*
 * Adds plan-reading reminders on top of the today-content refresh its superclass performs. After
 * super.schedule fills mTodayContents and mUnreadPlans, it cancels the alarms counted by the
 * previous run. It then sets one alarm per unread plan that has notifications enabled and a
 * reminder time later today. Sequence numbers restart at 1 on each run, and the highest one used
 * is saved in shared preferences so the next run knows how many to cancel.
 */
package com.fennoria.BibleReader.Remote;

import android.content.Context;
import android.net.Uri;

import app.norvonia.core.storage.EZUserDefaults;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.Plan.PlanRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class NotificationScheduler extends TodayAppScheduler {

    @Override
    public void schedule(Context a, int contents) {
        // Must run first: scheduleNotification reads the lists this call fills.
        super.schedule(a, contents);
        if ((contents & BaseScheduler.ALL) != 0) {
            scheduleNotification(a);
        }
    }

    private void scheduleNotification(Context a) {
        Date today = new Date();

        String day = new SimpleDateFormat("yyyy-MM-dd").format(today);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        EZUserDefaults df = new EZUserDefaults(a, "group.hk.chinesebible.ReaderToday");
        int lastSeq = df.intForKey("Max seq of notification request code") ;
        // Cancelling before rescheduling stops alarms from earlier runs whose plans are not
        // scheduled again today.
        NotifyBroadcastReceiver.cancelAllNotifications(a, lastSeq);

        Date time;
        int seq = 0;
        for (String content : mTodayContents) {
            String[] tokens = content.split("<>");
            // Entries have the form "id.key<>shortname<>completed<>fullname<>text", as built in
            // PlanScheduler; anything without exactly five fields is skipped.
            if (tokens.length != 5) continue;

            String contents[] = tokens[0].split("\\.");
            String planId = contents[0];

            String abbr = tokens[1];

            // if plan is disabled for notification, then skip, next plan
            PlanRecord plan = mUnreadPlans.get(planId);
            if (  plan == null
               || !plan.notificationEnabled) {
                continue;
            }
            String timeStr = plan.notificationTime;

            try {
                Cat.d2("NotificationScheduler", "BibleReader schedule plan " + planId + " time=" + day + " " + timeStr);
                // Today's date plus the plan's "HH:mm", e.g. "07:30", parses to 07:30 today; a
                // time already past is skipped, and an unparsable one is caught below and skipped.
                time = dateFormat.parse(day + " " + timeStr);
                Cat.d2("NotificationScheduler", "BibleReader schedule parse successfully");
                if (today.before(time)) {
                    String message = tokens[4];
                    String[] lines = message.split("\\n");
                    message = lines[0];
                    String title = abbr + " [" + day + "] ";
                    String tickerText = day + "[" + abbr + "]" + message;

                    // seq grows only when an alarm is actually set, so the value saved below
                    // equals the number of alarms set in this run.
                    NotifyBroadcastReceiver.scheduleNotification(a, (++seq), title, message, tickerText, time, getCallPlanUri(tokens[0]));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        df.setInt(seq, "Max seq of notification request code");
        df.synchronize();
    }

    private Uri getCallPlanUri(String contentsIds){
        String planId;
        String day;
        if (contentsIds != null) {
            int index = contentsIds.indexOf(".");
            if (index >= 0) {
                planId = contentsIds.substring(0, index);
                day = contentsIds.substring(index + 1);
                String scheme = "chinesebible", host = "plan";
                String path = "/" + planId + "/" + day;
                String signature = SecretBox.genInfoSignature(new ArrayList<>(Arrays.asList(host, path)), scheme);
                String url = String.format("%s://%s%s?sig=%s", scheme, host, path, signature);
                Cat.d2("TodayPlan", "today bible call=" + url);
                return Uri.parse(url);
            }
        }
        return null;
    }
}
