/*
 * Shows the list of reading plans with their progress and drives creation of a new plan. The first
 * list row starts creation by launching RangeSelectionMenu for a result, whose start and stop
 * dates, keys and translation are kept in the p-prefixed fields. onActivityResult then opens a
 * plan-type context menu from code, and the chosen type plus those fields go to generatePlan.
 * generatePlan shows a progress dialog and runs a PlanGenerator that reports back through
 * onProgressStatus, after which the dialog is dismissed and MenuAdapter re-reads the plan list.
 * Tapping any other row opens that plan in PlanController.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Setting.RangeSelectionMenu;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.PlanInfo;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;

/*****************************************
 * BiblePlan
 *
 * The entrance of the plan functions.  This activity will
 * show a list of the plan including plan progress.  Also 
 * provide plan generatoin when the user creates new plan.
 *
 *****************************************/
public class BiblePlan extends EZActivity 
                implements PlanGenerator.Delegate, AdapterView.OnItemClickListener{
    /**
     * Created per generatePlan call and shared with the cancel listener and onProgressStatus,
     * which quit or close it.
     */
    private PlanGenerator mGenerator;
    /**
     * Built with the activity, so runnables posted here run on the thread that created the
     * activity, where the dialog and adapter are touched.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog mProgress;
    private MenuAdapter mMenuAdapter;
    private ListView mList;
    /**
     * pTrans through pStopTime carry the RangeSelectionMenu result from onActivityResult to
     * onContextItemSelected.
     */
    private String pTrans;
    private String pStartKey;
    private String pStopKey;
    private Time pStartTime;
    private Time pStopTime;
    /**
     * Context menu item ids; the first three map to plan modes 1 to 3 in onContextItemSelected.
     */
    private final int MENU_PLAN_01 = 1;
    private final int MENU_PLAN_02 = 2;
    private final int MENU_PLAN_03 = 3;
    private final int MENU_PLAN_CANCEL = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ed_list);
        
        Sys.init(this);
        
        ((TextView) findViewById(R.id.ed_list_title)).setText(R.string.ed_plan_title);

        // Setup List and Adapter
        mList = (ListView) findViewById(R.id.ed_list_list);
        mMenuAdapter = new MenuAdapter(this);
        mList.setAdapter(mMenuAdapter);
        mList.setOnItemClickListener(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE is both the request code sent in callSelectionMenu() and the result code expected
        // back. The extra names below must match what RangeSelectionMenu puts in the result.
        if (resultCode == RangeSelectionMenu.REQUEST_CODE) {
            // Fresh Time objects are assigned before the checks, so an early return still replaces
            // the previous values.
            pStartTime = new Time();
            pStopTime = new Time();

            int year = data.getIntExtra("Start year", -1);
            int month = data.getIntExtra("Start month", -1);
            int monthDay = data.getIntExtra("Start day", -1);
            if (monthDay == -1 || month == -1 || monthDay == -1) return;
            // Time.set takes day, month, year in that order; Time months count from 0.
            pStartTime.set(monthDay, month, year);

            year = data.getIntExtra("Stop year", -1);
            month = data.getIntExtra("Stop month", -1);
            monthDay = data.getIntExtra("Stop day", -1);
            if (monthDay == -1 || month == -1 || monthDay == -1) return;
            pStopTime.set(monthDay, month, year);

            pStartKey = data.getStringExtra("Selected start key");
            pStopKey = data.getStringExtra("Selected stop key");
            pTrans = data.getStringExtra("Selected translation");
            // Any missing string extra stops here and no type menu appears.
            if (pStartKey == null || pStopKey == null || pTrans == null) return;

            // Posted to the list so the menu opens after onActivityResult returns; the list is
            // registered only around openContextMenu, so a long press on the list never shows this
            // menu.
            mList.post(new Runnable() {
                public void run() {
                    registerForContextMenu(mList);
                    openContextMenu(mList);
                    unregisterForContextMenu(mList);
                }
            });
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Re-reads the plans when the user comes back, e.g. from PlanController, so shown progress
        // is current.
        if (mMenuAdapter != null) {
            mMenuAdapter.refresh();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(Sys.instance.str(R.string.ed_plan_select_title));
        menu.add(0, MENU_PLAN_01, 0, Sys.instance.str(R.string.ed_plan_01));
        menu.add(0, MENU_PLAN_02, 0, Sys.instance.str(R.string.ed_plan_02));
        menu.add(0, MENU_PLAN_03, 0, Sys.instance.str(R.string.ed_plan_03));
        menu.add(0, MENU_PLAN_CANCEL, 0, Sys.instance.str(R.string.ed_plan_cancel));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // An unlisted item id leaves mode 0 and still reaches generatePlan.
        int mode = 0;
        switch (item.getItemId()) {
        case MENU_PLAN_01:
            mode = 1;
            break;
        case MENU_PLAN_02:
            mode = 2;
            break;
        case MENU_PLAN_03:
            mode = 3;
            break;
        case MENU_PLAN_CANCEL:
            // Cancel returns before generatePlan, so no plan is created.
            return false;
        }

        generatePlan(mode, pTrans, pStartKey, pStopKey, pStartTime, pStopTime);
        return false;
    }


    // Opens the selected plan in PlanController.
    public void callPlan(PlanInfo pi) {
        Intent i = new Intent();
        i.setClass(this, PlanController.class);
        i.setAction(Intent.ACTION_VIEW);
        // PlanController receives the plan id and its type, taken from the tapped PlanInfo.
        i.putExtra("id", pi.id);
        i.putExtra("type", pi.plantype);
        startActivity(i);
    }


    private void callSelectionMenu() {
        // Call RangeSelectionMenu and it will pop setting menu to user.
        Intent i = new Intent(this, RangeSelectionMenu.class);
        // Tells RangeSelectionMenu which selection mode to use; its result comes back in
        // onActivityResult.
        i.putExtra("Selection Mode", 1103);
        i.setAction(Intent.ACTION_VIEW);
        startActivityForResult(i, RangeSelectionMenu.REQUEST_CODE);
    }




    // Generate New Plan
    public void generatePlan(int typePlan, String key, String startKey, String stopKey, Time startTime, Time stopTime) {
        String fromBook;
        String toBook;
        int fromChapter;
        int toChapter;
        try {
            // Keys are split on the dot into book and chapter: "X.12" gives book X and chapter 12;
            // a non-numeric chapter returns without generating.
            String[] s = startKey.split("\\."); fromBook = s[0]; fromChapter = Integer.parseInt(s[1]);
            s = stopKey.split("\\."); toBook = s[0]; toChapter = Integer.parseInt(s[1]);
        } catch (NumberFormatException e) {
            return;
        }


        // Show Progress
        mProgress = ProgressDialog.show(
                            this,
                            Sys.instance.str(R.string.ed_plan_generator_title),
                            Html.fromHtml("<font color=\"" +
                                            Sys.instance.str(R.string.ed_pdlg_font_color) + "\">" +
                                            Sys.instance.str(R.string.ed_plan_generator_message) + "</font>"));

        // The dialog cannot be cancelled at first; the delayed task below allows cancelling after
        // 10 seconds if it is still showing.
        mProgress.setCancelable(false);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog tells the user and stops the running generator.
                Alert.box(BiblePlan.this,
                        R.string.ed_plan_generator_title,
                        R.string.ed_plan_generator_cancel,
                        null);
                mGenerator.quit();
            }
        });

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.setCancelable(true);
                }
            }
        }, 10 * 1000);

        mGenerator = new PlanGenerator(this, this);
        // The translation passed in as key is the first argument to generate; progress comes back
        // through onProgressStatus.
        mGenerator.create(typePlan, true);
        mGenerator.generate(key, fromBook, toBook, fromChapter, toChapter,
                            startTime, stopTime, 101);
    }


    // check the status from PlanGenerator
    @Override
    public void onProgressStatus(final float precent, boolean done) {
        // Only the final report matters; intermediate percentages are ignored.
        if (done) {
            if (mProgress != null) {
                // Dialog dismissal and list refresh are posted to mHandler so they run on the
                // activity's thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        mProgress.dismiss();
                        // Exactly 100 counts as success and closes the generator; any other final
                        // value is treated as cancelled, shows the alert and quits.
                        if (precent != 100.f) {
                            Alert.box(BiblePlan.this,
                                       R.string.ed_plan_generator_title,
                                       R.string.ed_plan_generator_cancel,
                                       null);
                            mGenerator.quit();
                        } else {
                            mGenerator.close();
                        }
                        mMenuAdapter.refresh();
                    }
                });
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the new-plan row; later rows map to mPlanInfoSet at position minus one.
        if (position == 0) { callSelectionMenu(); }
        else { callPlan(mMenuAdapter.getPlanInfo(position - 1)); }
    }

    /**
     * Lists a fixed new-plan row followed by the plans from Sys.instance.getPlanResources, with a
     * section header wherever plantype changes.
     */
    private class MenuAdapter extends BaseAdapter {
        private ArrayList<PlanInfo> mPlanInfoSet;
        private LayoutInflater mInflater;

        public MenuAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            refresh();
        }

        public void refresh() {
            mPlanInfoSet = Sys.instance.getPlanResources();
            notifyDataSetChanged();
        }

        // + 1 for the row that creates a new plan
        public int getCount() { return mPlanInfoSet.size() + 1; }
        public Object getItem(int position) { return null; }    // not using here
        public long getItemId(int position) { return position; }
        public PlanInfo getPlanInfo(int position) { return mPlanInfoSet.get(position); }
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView((convertView == null ? createView() : convertView), position);
        }

        public View createView() {
            return mInflater.inflate(R.layout.ed_plan_menu_row, null); 
        }

        public View bindView(View view, int position) {
            String header = null;
            String text;
            String message;
            position -= 1;  // make -1 => new plan
            switch (position) {
                // create new user plan
                case -1: {
                    text = Sys.instance.str(R.string.ed_plan_menu_setup_user_plan);
                    header = "user";
                    message = null;
                    break;
                }

                default: {
                    PlanInfo pi;
                    pi = mPlanInfoSet.get(position);
                    // the new plan row already shows the "user" header
                    String formerHeader = (position == 0) ? "user" : mPlanInfoSet.get(position - 1).plantype;
                    String newHeader = pi.plantype;
                    // A header shows only where plantype changes: for plans typed user, user,
                    // annual, rows 0 and 3 get headers (user from the new-plan row, then annual)
                    // and rows 1 and 2 get none.
                    if (!formerHeader.equals(newHeader)) { header = newHeader; }
                    text = pi.fullname;

                    // Only the first plan with zero progress shows the no-progress text; the
                    // others show a percentage, e.g. completed 0.256 gives 25.6%.
                    if (position == 0 && pi.completed == 0.f) message = Sys.instance.str(R.string.ed_plan_no_progress_message);
                    else message = String.format(Sys.instance.str(R.string.ed_plan_menu_message_prefix) + "%3.1f%%", pi.completed * 100);
                    break;
                }
            }
            setupHeader((TextView) view.findViewById(R.id.ed_plan_row_section), header);
            TextView textView = (TextView) view.findViewById(R.id.ed_plan_text);
            textView.setText(text);

            TextView messageView = (TextView) view.findViewById(R.id.ed_plan_message);
            // Rows are recycled, so visibility is set in both branches to clear the previous row's
            // state.
            if (message == null) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            }

            return view;
        }

        public void setupHeader(TextView headerView, String name) {
            // A null name hides the header, which also resets recycled rows.
            if (name == null) {
                headerView.setVisibility(View.GONE);
                return;
            }

            // Unrecognised plantype values show a visible but empty header.
            String sectionName = "";

            if (name.equals("user")) sectionName = Sys.instance.str(R.string.ed_plan_menu_user_title);
            if (name.equals("annual")) sectionName = Sys.instance.str(R.string.ed_plan_menu_annual_title);
            if (name.equals("defined")) sectionName = Sys.instance.str(R.string.ed_plan_menu_defined_title);

            headerView.setVisibility(View.VISIBLE);
            headerView.setText(sectionName);
        }
    }
}
