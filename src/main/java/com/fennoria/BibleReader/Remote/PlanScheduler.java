/*
 * Collects today's unread reading-plan entries for the schedulers built on it. schedule opens the
 * plan and user databases on first use. For each plan resource it then looks up entries whose date
 * key matches today's month and day, and takes the first one dated year 0000 or this year. If the
 * user's done list lacks that entry, it unzips and decrypts it when needed and formats it through
 * DisplayText. Results go into mTodayContents as "<>"-separated strings, with the PlanRecord in
 * mUnreadPlans keyed by plan id; both are rebuilt on every call.
 */
package com.fennoria.BibleReader.Remote;

import android.content.Context;
import android.database.Cursor;

import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.DataEngine.Plan.PlanDatabase;
import com.fennoria.BibleReader.DataEngine.Plan.PlanRecord;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.PlanInfo;
import com.fennoria.BibleReader.System.Sys;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PlanScheduler extends BaseScheduler {
    /**
     * Replaced by a new list on each refresh; NotificationScheduler iterates it after calling
     * schedule.
     */
    protected ArrayList<String> mTodayContents;
    protected PlanDatabase mPlandb = null;
    protected UserDatabase mUserdb = null;
    protected Map<String, PlanRecord> mUnreadPlans = new HashMap<>();

    @Override
    public void schedule(Context a, int contents) {
        // Opened lazily once per instance and reused by later calls.
        if (mPlandb == null) {
            mPlandb = new PlanDatabase();
            mPlandb.open(a);
        }
        if (mUserdb == null) {
            mUserdb = UserDatabase.getInstance();
            mUserdb.open(a);
        }
        if ((contents & BaseScheduler.ALL) != 0) refreshPlanContentsToday();
    }

    private void refreshPlanContentsToday() {
        ArrayList<PlanInfo> plans = Sys.d.planResources;
        ArrayList<String> contents = new ArrayList<>();
        Date date = new Date();
        mUnreadPlans.clear();
        if (plans != null) {
            for (PlanInfo info : plans) {
                String content = getContent(date, info);
                if (content != null) {
                    contents.add(content);
                }
            }
        }
        mTodayContents = contents;
    }

    /*
     * If there is plan today, return the content
     * Otherwise, return null
     * If the plan is already read, return null
     * */
    private String getContent(Date date, PlanInfo info) {
        PlanDatabase db = mPlandb;
        db.attach(info.plantype, info.id);

        // Yields e.g. "%-03-15" and "2025-"-style prefixes; the key filter below keeps only keys
        // starting with "0000-" or the current year's prefix.
        SimpleDateFormat todayFormat = new SimpleDateFormat("'%'-MM-dd");
        SimpleDateFormat planYearFormat = new SimpleDateFormat("yyyy-");
        String today = todayFormat.format(date);
        String yearPrefix = planYearFormat.format(date);

        Map<String, byte[]> contents = db.queryPlanAndDate(today);
        if (contents == null || contents.size() == 0) return null; // no plan for today

        for (String key : contents.keySet()) {
            if (!key.startsWith("0000-") && !key.startsWith(yearPrefix)) continue;
            // The first qualifying key decides the result: if it is already done, the whole plan
            // returns null without trying other keys.
            PlanRecord plan = getUnreadPlan(info.id, key);
            if (plan == null) {
                // this plan is read, do nothing
                return null;
            }
            mUnreadPlans.put(info.id, plan);
            byte[] content = contents.get(key);

            if (!db.isTextContent()){
                // Non-text databases hold zipped, encrypted blobs, decrypted with the secret
                // looked up for the attached database's package name.
                content = XZipConnector.getBytesWithUnZipDecryption(contents.get(key), Sys.d.secret(db.currentPackageName));
            }
            String day;
            try {
                day = new String(content, "UTF-8");
                day = DisplayText.schedulePlan(plan.transId, day).trim();
                // Five fields, split again by NotificationScheduler: "<planId>.<key>", short name,
                // completed, full name, formatted text.
                return (info.id + "." + key + "<>" + info.shortname + "<>" + info.completed + "<>" + info.fullname.trim() + "<>" + day);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the plan's record only if its donelist does not contain "key;", e.g. "0000-03-15;"
     * marks that entry read; null means read, no record or no cursor.
     */
    private PlanRecord getUnreadPlan(String planId, String key) {
        Cursor cursor = mUserdb.queryPlanRecord(planId, "donelist not like '%" + key + ";%'");
        if (cursor == null) {
            return null;
        }
        PlanRecord plan = null;
        if (cursor.moveToNext()) {
            plan = new PlanRecord(cursor);
        }
        cursor.close();
        return plan;
    }

}
