/*
 * Shows one reading plan as a list, lets the user tick entries, open an entry's text, pick a
 * translation and set a daily notification time. A plan is attached in the shared PlanDatabase
 * from the intent or from restored state. Its keys are turned into display text. Done flags,
 * translation and notification settings are read from the user record in UserDatabase.
 * PlanListAdapter draws three function rows above the schedule rows and writes checkbox changes
 * into the same done array that the activity later saves through updateSelections. Saving happens
 * on pause and after each setting change; in stand-alone mode, opened for a single key, it happens
 * through the back dialog instead of on pause.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.DataEngine.Player.AudioClickSource;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.Remote.Scheduler;
import com.fennoria.BibleReader.Setting.RangeSelectionMenu;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.BibleInfo;
import com.fennoria.BibleReader.System.Default;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlanController extends LayoutListController implements AdapterView.OnItemClickListener, TimePickerDialog.OnTimeSetListener 
{
	/**
	 * Extra and saved-state keys. PLAN_KEY names a single schedule key and puts the screen into
	 * stand-alone text mode.
	 */
	public static final String PLAN_ID = "id";
	public static final String PLAN_TYPE = "type";
	public static final String PLAN_KEY = "key";

	/**
	 * Set on the root of the notification row so getView can tell it apart from ordinary rows when
	 * views are recycled.
	 */
	private final String NOTIFY_TAG = "Cell for notification setting";

	// form selection values
	private final int LIST_VIEW = 1, TEXT_VIEW = 2, STANDALONE_TEXT_VIEW = 3; 

	// For listview, adjustment on offsets.
	private final int FUNCTION_OFFSET = 3;

	/**
	 * Text colours for today's entry and for other entries; setupMyDearTextColorBackground resets
	 * both.
	 */
	protected int mTodayColor = Default.PLAN_TODAY_COLOR;
	protected int mNormalColor = Default.PLAN_NORMAL_COLOR;

	private int mDisplayMode = LIST_VIEW;
	/**
	 * Non-null only when a view intent carried PLAN_KEY. It then stops saving on pause and decides
	 * how back behaves.
	 */
	private String mStandAloneCallKey = null;

	// database 
	private PlanDatabase mPlanDb;
	/**
	 * Both database helpers are singletons opened in onCreate; the plan database is detached and
	 * closed in onDestroy.
	 */
	private UserDatabase mUserDb;

	/**
	 * Parallel arrays in schedule order: the raw keys from the plan and their display text. Keys
	 * starting with "$$" are section titles and have no checkbox.
	 */
	private String[] mScheduleKey;
	private String[] mScheduleText;

	private PlanListAdapter mAdapter;
	private String mTranslation;

	// notification settings. 
	private String mNotificationTime = "08:00";
	/**
	 * Overwritten from the user record when one exists.
	 */
	private boolean mNotificationEnabled = false;

	/**
	 * Set from the intent or from saved state; if either is null, the activity finishes.
	 */
	private String mPlanId = null;
	private String mPlanType = null;

	/**
	 * Also held by the adapter as its checked array, so ticking a row changes this array directly.
	 */
	private boolean[] mScheduleDone;

	@Override
	public void onCreate(Bundle savedInstanceSate) 
	{
		super.onCreate(savedInstanceSate);

		// open databases. 
		mPlanDb = PlanDatabase.getInstance();
		mPlanDb.open(this);
		mUserDb = UserDatabase.getInstance();
		mUserDb.open(this);

		// fit the title font size to ED Mode.
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		// getTextSize returns pixels, so scaleDisplayTextSize multiplies this base size and
		// applies it with COMPLEX_UNIT_PX.
		mTitleFontSize = mTitle.getTextSize();


		// Restore the plan information when re-created.
		if (savedInstanceSate != null)  
		{
			mPlanId = savedInstanceSate.getString(PLAN_ID);
			mPlanType = savedInstanceSate.getString(PLAN_TYPE);
		}

		// First launch and re-creation share this path. Restored id and type stay in use unless
		// the intent is a view intent, whose extras replace them.
		onNewIntent(getIntent());
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Only dialog 0 is ever requested, so id is ignored. The stored time is "HH:mm", e.g.
		// "07:30" gives hour 7 and minute 30. A value without exactly one colon keeps 8:00.
		int hour = 8;
		int minute = 0;

		String[] values = mNotificationTime.split(":");
		if (values != null && values.length == 2)
		{
			try{
				hour = Integer.valueOf(values[0]);
				minute = Integer.valueOf(values[1]);
			} catch (NumberFormatException ex){
				minute = 0;
			}
		}
		return new TimePickerDialog(this, this, hour, minute, DateFormat.is24HourFormat(this));
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Only a view intent replaces plan id, type and key; other intents leave the restored
		// values in place.
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			mPlanId = intent.getStringExtra(PLAN_ID);
			mPlanType = intent.getStringExtra(PLAN_TYPE);
			mStandAloneCallKey = intent.getStringExtra(PLAN_KEY);
		}

		// the bundle is provided from the saved instance state
		// or this value can be passed into this activity via bundle.
		if (mPlanId != null && mPlanType != null)
		{
			// The plan database is a shared instance, so any plan still attached is detached
			// before the requested one is attached.
			if (mPlanDb.currentPlan != null)
				mPlanDb.detach(mPlanDb.currentPlan);

			if (mPlanDb.attach(mPlanType, mPlanId)) 
			{ 
				// get data handle
				mScheduleKey = mPlanDb.queryAllKeysInPlan();
				// safety routine.
				if (mScheduleKey == null)
					return;

				mScheduleText = buildScheduleText(mScheduleKey);
				// Besides the done flags, this loads mTranslation and the notification fields from
				// the user record, and checkValidTranslation relies on them next.
				mScheduleDone = getScheduleAndNotificationStatus(mPlanId, mScheduleKey);	

				// background color adjustment
				boolean isMyDear = mPlanId.equals("mydear");
				setupMyDearTextColorBackground(isMyDear);

				// With no usable translation an alert is shown instead, and the list is only built
				// once a translation comes back through onActivityResult.
				if (checkValidTranslation())
				{
					// build up the list view
					setupListView(mTranslation, mScheduleText, mScheduleDone, true, mNotificationTime, mNotificationEnabled);

					// if this form is used as a stand-alone mode (i.e. called from notification bar), show the text directly.
					if (mStandAloneCallKey != null){
						isMyDear = mPlanId.equals("mydear");
						setupMyDearTextColorBackground(isMyDear);
						// The list is built first and then hidden by the text pane, so the adapter
						// exists when the back dialog calls updateSelections.
						setupStandaloneTextView(mStandAloneCallKey);
					}
				}
			} else 
				finish();
		} else 
		{
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// storing the plan id and type.
		outState.putString(PLAN_ID, mPlanId);
		outState.putString(PLAN_TYPE, mPlanType);		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back from an entry's text returns to the list. In stand-alone mode a dialog asks whether
		// to mark the entry before leaving. From the list the activity closes.
		switch(mDisplayMode){
		case TEXT_VIEW:
			mScrollHome.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			mDisplayMode = LIST_VIEW;
			setupKey(LIST_VIEW);
			break;
		case STANDALONE_TEXT_VIEW:
			Alert.box(this, 0, R.string.ed_plan_standalone_mark_it, 
					clickToExitForStandAlone, 
					clickToExitForStandAlone);
			break;
		default:
			super.onBackPressed();
			break;
		}
	}

	/**
	 * Used for both dialog buttons. Positive saves with the stand-alone key counted as done, and
	 * either button then leaves the activity.
	 */
	private final DialogInterface.OnClickListener clickToExitForStandAlone = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which){
			if (which == DialogInterface.BUTTON_POSITIVE)
				// update database save the results
				updateSelections(mTranslation, mNotificationTime, mNotificationEnabled, mStandAloneCallKey);
			// Calls the base implementation directly, because this class's onBackPressed would
			// show the dialog again.
			PlanController.super.onBackPressed();
		}		
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Cat.d("PlanController", "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch(resultCode)
		{
		// The switch checks resultCode, so the selection menu must return REQUEST_CODE, the same value
		// used as the request code.
		case RangeSelectionMenu.REQUEST_CODE :
			// The selection menu returns the chosen translation id in this extra; a missing extra
			// keeps the current one.
			String selected = data.getStringExtra("Selected translation");
			if (selected != null)
				mTranslation = selected;
			if (checkValidTranslation()) {
				updateSelections(mTranslation, mNotificationTime, mNotificationEnabled, null);
				// rebuild the list, in case that the translation id has been changed since last time it also affected with the title.
				setupListView(mTranslation, mScheduleText, mScheduleDone, true, mNotificationTime, mNotificationEnabled);
			}
			break;
		}
	}
	@Override
	public void onPause()
	{
		// Stop if audio is playing
		if (mPlayer != null)
			mPlayer.stop();
		super.onPause();
		// update database save the results
		if (mPlanDb.currentPlan != null && mStandAloneCallKey == null) {
			updateSelections(mTranslation, mNotificationTime, mNotificationEnabled, null);
			upddateScheduler();
		}
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Detach before close so the shared plan database has no plan attached once this screen is
		// gone.
		if (mPlanDb.currentPlan != null)
			mPlanDb.detach(mPlanDb.currentPlan);
		mPlanDb.close();
	}


	@Override
	public void onClick(View v) 
	{
		// reset the records, or go back to the list
		if (v == mKey1){
			// Clearing only unticks the adapter rows. The cleared state reaches the user record at
			// the next save, such as on pause.
			if (mDisplayMode == LIST_VIEW){
				Alert.box(this, R.string.ed_plan_title, R.string.ed_plan_reset_confirm, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						clearSelections();
					}		
				}, null);
			}
			if (mDisplayMode == TEXT_VIEW){
				mScrollHome.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);
				mDisplayMode = LIST_VIEW;
				setupKey(LIST_VIEW);
			}
			return;
		}
		// The third key is visible only for user plans (see setupKey). After confirmation it
		// removes the plan.
		if (v == mKey3){
			Alert.box(this, R.string.ed_plan_title, R.string.ed_plan_delete_confirm, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					deleteSelf();
				}		
			}, null);
			return;
		}

		// increase or decrease the display font size.
		MasterControl instance = MasterControl.instance;
		if (v == mDecrease){
			// The zoom factor is kept in MasterControl rather than here; scaleDisplayTextSize
			// reads it back to resize the text.
			instance.setZoomFactorForPlan(MasterControl.stepDecrease(instance.getZoomFactorForPlan()));
			scaleDisplayTextSize();
		}
		if (v == mIncrease){
			instance.setZoomFactorForPlan(MasterControl.stepIncrease(instance.getZoomFactorForPlan()));
			scaleDisplayTextSize();
		}
	}

	@Override
	protected void implementQueue(ActionObject action)
	{
		// Types 6 and 2 open another module and then play the fade transition. Type 9 plays audio
		// in place, and any other type is ignored; both of these return before the transition.
		switch (action.type)
		{
		case 6 :
		{
			Cat.v("PlanController", "calling index=" +  action.index);
			com.fennoria.BibleReader.System.Module.callBibleFull(this, mTranslation, null, action.index);
			com.fennoria.BibleReader.System.Module.runQueue(this);
		}
		break;

		case 2 :
			com.fennoria.BibleReader.System.Module.searchDict(this, action.index);
			break;

		case 9 :
			callAudio(action.index, action.source);
			return;
		default:
			return;
		}
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}

	private AudioClickSource mAudioSource = null;
	private BiblePlayer mPlayer;
	/**
	 * Plays one clip for the given plan. indexWithExt is "name!part", where part may carry an
	 * extension: for plan "p", "a!b" plays "p.a.b.mp3" and "a!b.ogg" plays "p.a.b.ogg". Input
	 * without "!" plays nothing.
	 */
	private void callAudio(String indexWithExt, String plan) 
	{
		if (plan == null)
			return;

		// Source and player are created on first use and reused afterwards.
		if (mAudioSource == null){
			mAudioSource = new AudioClickSource("AudioTypeDICTIONARY");
			mPlayer = BiblePlayer.getInstance(this);
		}

		// The player is re-pointed only when it holds a different plan or another kind of source,
		// so repeated clicks do not reset it.
		if (!plan.equals(mPlayer.currentId()) || !mPlayer.isClickAudioSource("AudioTypeDICTIONARY"))
			mPlayer.set(plan, mAudioSource);

		// Construct the audio path with the parameter
		String[] indexText = indexWithExt.split("!"); 
		if (indexText.length < 2)
			return;

		String path = null;
		if (indexText[1].contains("."))
			path = String.format("%s.%s.%s", plan, indexText[0], indexText[1]);
		else 
			path = String.format("%s.%s.%s.mp3", plan, indexText[0], indexText[1]);

		mPlayer.play(path);

		// This method is designed to call a single module, so we do not run the queue from any audio result.
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// 0: time adjustment 
		// 1: translation selection
		// 2: jump to today
		if (position == 0){
			if (mAdapter.listener != null)
				mAdapter.listener.onTimeAdjust();
		}
		if (position == 1){
			callSelectionMenu();
		}
		if (position == 2){
			// getTodayPosition already includes the row offset. Selecting one row earlier puts the
			// row above today at the top of the list.
			mList.setSelection(mAdapter.getTodayPosition()-1);
		}
		// Schedule rows start after the three function rows, so list position 3 opens schedule
		// index 0.
		if (position >= this.FUNCTION_OFFSET)
			setupTextView(position - this.FUNCTION_OFFSET);
	}

	/**
	 * Reads the first row of the plan's user record. As a side effect, it stores the translation
	 * and the notification settings in the fields. Without a record those fields keep their values
	 * and every flag is false. E.g. donelist "k1;k3;" with keys k1, k2, k3 gives true, false,
	 * true.
	 */
	private boolean[] getScheduleAndNotificationStatus(String planId, String[] keys) 
	{
		ArrayList<String> keyset = new ArrayList<String>();
		boolean[] doneList = new boolean[keys.length];
		Cursor cursor = mUserDb.queryPlanRecord(planId);

		// get the key name 
		if (cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			// keys already marked as done
			String[] doneKeys = cursor.getString(cursor.getColumnIndex("donelist")).split(";");

			// get the translation id and build up the default def.
			mTranslation = cursor.getString(cursor.getColumnIndex("trans_id"));

			// get the time setting
			mNotificationTime = cursor.getString(cursor.getColumnIndex("notify_time"));
			// Only the exact value "Y" enables the notification.
			mNotificationEnabled = cursor.getString(cursor.getColumnIndex("notify_enable")).equals("Y");

			for (String token : doneKeys)
				keyset.add(token);
		}
		if (cursor != null)
			cursor.close();

		for (int i=0; i<keys.length; i++) {
			if (!keyset.isEmpty() && keyset.contains(keys[i]))
				doneList[i] = true;
			else
				doneList[i] = false;
		}
		return doneList;
	}

	/**
	 * Keys starting with "$$" are titles and keep their prefix; bindView and setupTextView strip
	 * it later. Keys starting with "0000-" apply to every year, so the placeholder becomes the
	 * current year before formatting. That lets today's row match mToday, which goes through the
	 * same DisplayText.date call.
	 */
	private String[] buildScheduleText(String[] keys)
	{
		// convert the key into text
		// for different key, we have different to map.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-");
		String currentYear = fmt.format(new Date());

		String[] result = new String[keys.length];
		for (int i=0; i<keys.length; i++) 
		{
			if (keys[i].startsWith("$$"))
				result[i] = keys[i];
			else
			{
				if (keys[i].startsWith("0000-"))
					result[i] = keys[i].replace("0000-", currentYear);
				else result[i] = keys[i];
				result[i] = DisplayText.date(result[i], false);
			}
		}
		return result;
	}

	/**
	 * Creates a new adapter on every call. Its callback writes notification changes straight to
	 * the user record and refreshes the scheduler, and the time row opens dialog 0 from
	 * onCreateDialog.
	 */
	private void setupListView(String translation, String[] textList, boolean[] doneList, boolean toShow, String notifyTime, boolean notifyEnabled)
	{
		mScrollHome.setVisibility(View.GONE);
		if (toShow)
			mList.setVisibility(View.VISIBLE);
		mDisplayMode = LIST_VIEW;
		setupKey(LIST_VIEW);

		mAdapter = new PlanListAdapter(this, translation, textList, doneList, notifyTime, notifyEnabled, new OnNotificationSettingChangedListener() {
			@Override
			public void onEnableStatusChanged(boolean enabled) {
				mNotificationEnabled = enabled;
				updateSelections(mTranslation, mNotificationTime, mNotificationEnabled, null);
				// refresh the status of the alarm
				PlanController.this.upddateScheduler();
			}

			@Override
			public void onTimeAdjust() {
				showDialog(0);
			}
		});
		mList.setAdapter(mAdapter);	
		mList.setOnItemClickListener(this);
	}


	private void clearSelections() {
		mAdapter.clearChecked();
	}

	/**
	 * Removes the plan through PlanGenerator only when it is the one currently attached; the
	 * screen closes in either case.
	 */
	private void deleteSelf() {
		if (mPlanDb.currentPlan == mPlanId){
			mPlanDb.detach(mPlanId);
			PlanGenerator.remove(mPlanId);
		}
		finish();
	}

	/**
	 * Builds a PlanRecord from the adapter's checked flags and saves it. Title rows are left out
	 * of both the done list and the count, and callKey counts as done even when unticked. E.g.
	 * keys $$T, k1, k2, k3, k4 with k1 and k3 ticked give "k1;k3;" and completion 2/4 = 0.5.
	 */
	private void updateSelections(String translation, String notificationTime, boolean notificationEnabled, String callKey) 
	{
		if (mScheduleKey == null)
			return;

		// Nothing is saved before the adapter exists or while no translation is known.
		if (mAdapter != null && mTranslation != null)
		{
			int length = 0;
			float done_count = 0;
			String done_list = "";
			boolean[] scheduleDone = mAdapter.getCheckedList(); 
			for(int i=0; i<scheduleDone.length; i++) {
				// ignore the title
				if (mScheduleKey[i].startsWith("$$"))
					continue;
				// add
				if (scheduleDone[i] || 
						callKey != null && callKey.equals(mScheduleKey[i]) ) {
					done_list += mScheduleKey[i]+";";
					done_count++;
				}
				length++;
			}
			// The record takes the attached plan id from the plan database rather than mPlanId.
			PlanRecord record = new PlanRecord(mPlanDb.currentPlan, translation, notificationTime, notificationEnabled, done_count/length, done_list);
			saveSelections(record);
		}
	}
	
	/**
	 * Refreshes the Scheduler so the alarm follows the settings just saved. It is called after
	 * time or enable changes and on pause.
	 */
	private void upddateScheduler() {
		Scheduler.d.scheduleInForce(this, 3);
	}

	private void saveSelections(PlanRecord record) 
	{
		if (record.planId == null)
			return;
		// A null done list is stored as ";".
		if (record.doneList == null)
			record.doneList = ";";
		mUserDb.updatePlanRecord(record.planId, record.transId, record.notificationTime, record.notificationEnabled, record.completed, record.doneList);
	}

	/**
	 * Only the "mydear" plan gets the pink backgrounds and the separator image; both branches
	 * reset the two text colours to the defaults.
	 */
	private void setupMyDearTextColorBackground(boolean isMyDear)
	{
		LinearLayout layout = (LinearLayout)findViewById(R.id.ed_dict_layout);
		if (isMyDear){
			mList.setBackgroundResource(R.drawable.ed_pink_bg);
			layout.setBackgroundResource(R.drawable.ed_pink_bg);
			mImage.setImageResource(R.drawable.ed_mydear_separator);
			mNormalColor = Default.PLAN_NORMAL_COLOR;
			mTodayColor = Default.PLAN_TODAY_COLOR;
		} else {
			mImage.setImageDrawable(null);
			mNormalColor = Default.PLAN_NORMAL_COLOR;
			mTodayColor = Default.PLAN_TODAY_COLOR;
		}
	}

	/**
	 * Rows 0 to 2 are the notification, translation and today rows, and row FUNCTION_OFFSET+i
	 * shows mSchedule[i]. View tags tell the shared onCheckedChanged what changed: 901 is the
	 * notification switch, 1000 plus the schedule index is an entry, and null is a title.
	 */
	private class PlanListAdapter extends BaseAdapter implements android.widget.CompoundButton.OnCheckedChangeListener
	{
		/**
		 * Shown when the stored time cannot be parsed as HH:mm.
		 */
		private static final String INVALID_TIME = "??:??";
		private String[] mSchedule; 
		private LayoutInflater mInflater;
		private String mToday;
		private String mNotifyTimeDisplay = INVALID_TIME;
		private boolean mNotifyTimeEnable;
		public OnNotificationSettingChangedListener listener;
		private boolean[] mChecked;
		private String mTranslation;


		private PlanListAdapter(Context context, String translation, String[] schedule, boolean[] checked, String notifyTime, boolean notifyTimeEnable, OnNotificationSettingChangedListener listener){
			mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Initial the layout status
			mTranslation = translation;
			mSchedule = schedule; 
			// The array is kept, not copied, so ticks also change the activity's done array.
			this.mChecked = checked;
			updateNotificationTime(context, notifyTime);
			mNotifyTimeEnable = notifyTimeEnable;

			this.listener = listener;

			// obtain today information 
			Date today = new Date();
			// Formatted through DisplayText.date like the schedule text, so today's row can be
			// found by plain string equality.
			this.mToday = DisplayText.date((new SimpleDateFormat("yyyy-MM-dd")).format(today), false);
		}

		public boolean[] getCheckedList(){
			return mChecked;
		}

		public void clearChecked() {
			for(int i=0; i<mChecked.length; i++)
				mChecked[i] = false;
			notifyDataSetChanged();
		}

		/**
		 * Returns the list position of the first row whose text equals today, offset included, or
		 * -1 when there is none.
		 */
		public int getTodayPosition(){
			for(int i=0; i<mSchedule.length; i++) 
				if (mSchedule[i].equals(mToday))
					return i+FUNCTION_OFFSET;
			return -1;
		}

		@Override
		public int getCount() {
			return mSchedule.length + FUNCTION_OFFSET; // add the function rows on top
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Some views has been readied. we recycling them
			if (convertView != null)
			{
				// for the position of the notification setting, need to double confirm. 
				if (position == 0 && convertView.getTag() == null)
					convertView = null;

				// for the position of the items, skip the position STILL looking for notification setting.
				if (position > 0){
					String checkTag = (String)convertView.getTag();
					if(checkTag != null && checkTag.equals(NOTIFY_TAG))
						convertView = null;
				}
			}

			// Row 0 uses the notification layout and every other row uses the plain row layout. A
			// recycled view is kept only when its tag shows the matching layout.
			if (convertView == null)
			{ 
				// because the row 0 has different layout, we also has the layout need to be update for exposed screen display.
				if (position == 0)
					convertView = createNotifySetupView();
				else 
					convertView = createView();
			}
			return bindView(convertView, position);
		}

		public View createView(){
			View vi=mInflater.inflate(R.layout.ed_plan_row, null);
			CheckBox cbox = (CheckBox)vi.findViewById(R.id.ed_plan_checkbox);
			cbox.setOnCheckedChangeListener(this);  

			return vi;
		}

		public View createNotifySetupView(){
			View vi=mInflater.inflate(R.layout.ed_plan_notify_row, null);
			vi.setTag(NOTIFY_TAG);
			CompoundButton cbox = (CompoundButton)vi.findViewById(R.id.ed_plan_notify_enable);
			cbox.setOnCheckedChangeListener(this);  
			return vi;
		}

		public View bindView(View vi, int position)
		{
			TextView section = (TextView)vi.findViewById(R.id.ed_plan_row_section);
			TextView text = (TextView)vi.findViewById(R.id.ed_plan_text);
			CheckBox cbox = (CheckBox)vi.findViewById(R.id.ed_plan_checkbox);

			if (position < FUNCTION_OFFSET){
				if (position == 0){
					section.setVisibility(View.VISIBLE);
					text.setText(Sys.instance.str(R.string.ed_plan_notify_time)+": "+mNotifyTimeDisplay);
					text.setTextColor(mNormalColor);
					CompoundButton enable = (CompoundButton)vi.findViewById(R.id.ed_plan_notify_enable);
					// The tag is set before setChecked, because setChecked may fire
					// onCheckedChanged, which reads this tag.
					enable.setTag(901); // 900 for enable/disable notification
					enable.setChecked(mNotifyTimeEnable);
				}
				if (position == 1){
					section.setText(Sys.instance.str(R.string.ed_plan_list_trans_header));
					section.setVisibility(View.VISIBLE);
					text.setText(DisplayText.bible(mTranslation));
					text.setTextColor(mNormalColor);
					cbox.setVisibility(View.INVISIBLE);
				}
				if (position == 2){
					section.setText(Sys.instance.str(R.string.ed_plan_list_today_header));
					section.setVisibility(View.VISIBLE);
					text.setText(mToday);
					text.setTextColor(mTodayColor);
					cbox.setVisibility(View.INVISIBLE);
				}
			} else
			{
				// adjustment result that several function lines on the top of 
				int pos = position - FUNCTION_OFFSET;
				// Only the first schedule row shows the schedule header.
				if (position == FUNCTION_OFFSET){
					section.setText(Sys.instance.str(R.string.ed_plan_list_schedule_header));
					section.setVisibility(View.VISIBLE);
				}
				else section.setVisibility(View.GONE);

				String item = mSchedule[pos];
				if (item.startsWith("$$")){
					cbox.setVisibility(View.INVISIBLE);
					item = item.substring(2);
					// With no tag, onCheckedChanged ignores this hidden box.
					cbox.setTag(null);
				}
				else
				{
					cbox.setVisibility(View.VISIBLE);
					// The tag is set before setChecked, because setChecked fires onCheckedChanged,
					// which must write to this row's index and not the one the recycled view
					// showed before. E.g. list position 5 gets tag 1002, which maps to
					// mChecked[2].
					cbox.setTag(position+1000-FUNCTION_OFFSET);
					cbox.setChecked(mChecked[pos]);
				}

				// we use today to determine if highlight
				if (item.equals(mToday))
					text.setTextColor(mTodayColor);
				else
					text.setTextColor(mNormalColor);				

				text.setText(item);
			}
			return vi;
		}

		/**
		 * Converts the stored 24-hour "HH:mm" into the device's time format, e.g. "19:05" shows as
		 * 7:05 PM on a 12-hour device. Unparsable input shows ??:??.
		 */
		public void updateNotificationTime(Context context, String notificationTime) 
		{
			SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
			try {
				Date date = fmt.parse(notificationTime);
				mNotifyTimeDisplay = DateFormat.getTimeFormat(context).format(date);
			} catch (ParseException e) {
				e.printStackTrace();
				mNotifyTimeDisplay = INVALID_TIME;
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Integer position = (Integer)buttonView.getTag();
			if (position == null)
				return;
			// Tags of 1000 and above are schedule indexes offset by 1000. Tags from 900 to 999
			// mean the notification switch, which also tells the activity so it can save and
			// refresh the scheduler.
			if (position >= 1000){
				position = position - 1000;
				if (position >= 0)
					this.mChecked[position] = isChecked;
			}
			else
			if (position >= 900) {
				mNotifyTimeEnable = isChecked;
				if (listener != null)
					listener.onEnableStatusChanged(isChecked);
			}
			// the checked items are saved when the PlanRecord is updated
		} 
	}

	// for updating visual effect in the displaying text
	private void scaleDisplayTextSize() 
	{
		// The base sizes are pixel values, so the scaled size is set in pixels; e.g. a 60 px title
		// at zoom 1.5 becomes 90 px.
		MasterControl instance = MasterControl.getMasterInstance();
		float scale = instance.getZoomFactorForPlan();
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleFontSize*scale);
		mContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContentFontSize*scale);
	}

	// for displaying a single entry when called from the notification bar. 
	private void setupStandaloneTextView(String key)
	{
		// Builds display text for just this key, so the key does not need to be looked up in the
		// schedule arrays.
		setupTextView(STANDALONE_TEXT_VIEW, this.buildScheduleText(new String[]{key})[0], key);
	}

	private void setupTextView(int position) {
		setupTextView(TEXT_VIEW, mScheduleText[position], mScheduleKey[position]);
	}

	/**
	 * Switches from the list to the text pane and fills it with the entry's title and plan
	 * content. The mode decides which keys setupKey shows and how back behaves.
	 */
	private void setupTextView(int mode, String text, String key)
	{
		this.mDisplayMode = mode;

		mList.setVisibility(View.GONE);
		mScrollHome.setVisibility(View.VISIBLE);
		// photo takes it location under navigation bar, 
		// yet read data and display information should be inside the image.
		setupPhoto(mPlanId, key);
		// Resets the scroll so a new entry starts at the top, not where the previous one was left.
		this.mScroll.scrollTo(0, 0);

		mTitle.setTextColor(mNormalColor);
		mContent.setTextColor(mNormalColor);

		scaleDisplayTextSize();
		setupKey(mode);

		if (text.startsWith("$$"))
			text = text.substring(2);

		// Content not stored as plain text is unpacked with XZipConnector, using the secret Sys
		// returns for the plan's package, before UTF-8 decoding.
		byte[] rawContent = mPlanDb.queryPlanContent(key);
		if (!mPlanDb.isTextContent())
			rawContent = XZipConnector.getBytesWithUnZipDecryption(rawContent, Sys.instance.secret(mPlanDb.currentPackageName));

		String content ="";

		try {
			content = new String(rawContent,"UTF-8");
			content = DisplayText.plan(mTranslation, content);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Stops the running display before starting it with the new title and content.
		mDynamicBundle.stop();
		mDynamicBundle.start(text, content);
	}

	/**
	 * Looks in the plan's folder for an image named after the key's month and day. E.g. key
	 * "0000-01-15" loses its dashes to "00000115", its first four characters are dropped, and
	 * "0115.jpg" is tried before "0115.png".
	 */
	private void setupPhoto(String planId, String key) 
	{
		String path = "defined/"+planId;
		path = PathDefs.getPlansPath(path, false);

		if (path == null)
			return;

		File dir = new File(path);

		Drawable image = null;
		if (dir.exists() && dir.isDirectory())
		{
			String year = "0000";
			int monthBegin = year.length();
			String file = key.replace("-", ""); 
			String month = file.substring(monthBegin);
			file = path + "/" + month;
			
			// Step 1: jpg file
			File photoFile = new File(file+".jpg");
			// Step 2: fall back to png file
			if (!photoFile.exists() || !photoFile.isFile() || photoFile.length()<=10)
			{
				photoFile = new File(file+".png");
				if (!photoFile.exists() || !photoFile.isFile() || photoFile.length()<=10)
					photoFile = null;
			}

			if (photoFile != null)
			{
				Resources res = this.getResources();
				image = new BitmapDrawable(res, photoFile.getAbsolutePath());
				// Format the image view
				int pixcels = 320;
				// Width is fixed at 320 dp and height keeps the image's aspect ratio. E.g. a
				// 640x480 image at density 2 gives 640 by 480 pixels.
				double destWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixcels, res.getDisplayMetrics());
				double destHeight = destWidth/image.getIntrinsicWidth()*image.getIntrinsicHeight();
				mPhoto.setLayoutParams(new LinearLayout.LayoutParams((int)destWidth, (int)destHeight));
			}
		}

		mPhoto.setImageDrawable(image);
		// With no image the view is hidden, so a photo from a previous entry is not left showing.
		mPhoto.setVisibility(image == null ? View.GONE : View.VISIBLE);
	}

	private void callSelectionMenu() 
	{
		// For user-defined plan, we do NOT support translation change, 
		if (mPlanType.equals("user"))
		{
			Alert.box(this, R.string.ed_plan_title, R.string.ed_plan_cannot_change_translation, null, null);
		}
		else
		{
			// The result comes back in onActivityResult, which expects REQUEST_CODE as the result
			// code.
			Intent intent = new Intent(this, RangeSelectionMenu.class);
			intent.putExtra("Selection Mode", 1100);
			intent.setAction(Intent.ACTION_VIEW);  
			startActivityForResult(intent, RangeSelectionMenu.REQUEST_CODE);
		}
	}

	private boolean checkValidTranslation()
	{
		// Used for both alert buttons: positive opens the translation menu and negative closes the
		// screen.
		DialogInterface.OnClickListener callSelectionMenu=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					callSelectionMenu();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					break;
				}
			}
		};

		// to check if translation is available.
		if (mTranslation != null) {
			// The translation is valid only if it appears among the Bible resources listed by Sys.
			for (BibleInfo i : Sys.instance.getBibleResources(true))
				if (i.id.equals(mTranslation))
					return true;
		}

		Alert.box(this, R.string.ed_plan_title, R.string.ed_plan_no_translation_msg, callSelectionMenu, callSelectionMenu);
		return false;
	}

	private void setupKey(int mode) 
	{
		// Key 2 is hidden in every mode. Key 1 clears ticks in the list and goes back from an
		// entry. Key 3 deletes the plan and appears only for user plans in the list.
		switch(mode){
		case LIST_VIEW:
			mKey1.setImageResource(R.drawable.edb_clear_record_button);
			mKey2.setVisibility(View.GONE);
			if (mPlanType.equals("user")){
				mKey3.setImageResource(R.drawable.edb_clear_plan_button);
				mKey3.setVisibility(View.VISIBLE);
			} else
				mKey3.setVisibility(View.GONE);
			break;
		case TEXT_VIEW: 
			mKey1.setImageResource(R.drawable.edb_back_button);
			mKey2.setVisibility(View.GONE);
			mKey3.setVisibility(View.GONE);
			break;
		case STANDALONE_TEXT_VIEW:
			// all keys are hidden in this mode.
			mKey1.setVisibility(View.GONE);
			mKey2.setVisibility(View.GONE);
			mKey3.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	{
		// Formats as "HH:mm", e.g. 7 and 5 give "07:05", the form that onCreateDialog and
		// updateNotificationTime parse.
		String selected = String.format("%02d:%02d", hourOfDay, minute);
		// Picking the same time again writes nothing and leaves the scheduler untouched.
		if (!selected.equals(mNotificationTime)){
			mNotificationTime = selected;
			updateSelections(mTranslation, mNotificationTime, mNotificationEnabled, null);	
			mAdapter.updateNotificationTime(this, mNotificationTime);
			mAdapter.notifyDataSetChanged();
			this.upddateScheduler();
		}
	}

	/**
	 * Callbacks from the adapter's notification row back to the activity.
	 */
	private interface OnNotificationSettingChangedListener {
		public void onEnableStatusChanged(boolean isEnabled);
		public void onTimeAdjust();
	}
}
