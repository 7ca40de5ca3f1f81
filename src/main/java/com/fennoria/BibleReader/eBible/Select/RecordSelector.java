/*
 * Lists user records loaded through the subclass's query, and lets the user open one in the Bible
 * reader, check several for deletion, or re-sort them by date or by book. onCreate opens the user
 * database, wires the three image keys and builds a RecordAdapter from queryRecords. After a
 * successful delete the list is queried and rebuilt the same way. The adapter owns the items,
 * their checked flags and the selection and sort modes. The activity maps those modes onto the
 * keys, and each key's tag records which action its next click performs.
 */
package com.fennoria.BibleReader.eBible.Select;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.R;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class RecordSelector extends EZActivity implements View.OnClickListener {
	protected UserDatabase mUserDb;
	protected RecordAdapter mAdapter;
	protected TextView mTitle;
	protected TextView mNoInfoTitle;
	protected ImageView mKey1;
	protected ImageView mKey2;
	protected ImageView mKey3;
	protected int mImgResId = R.drawable.ed_bookmark;
	/**
	 * Receives the index strings of checked items, or null when the delete dialog is declined; the
	 * sign of the returned count picks the branch taken in postDeleteAction.
	 */
	protected abstract int deleteRecords(ArrayList<String> indice);
	/**
	 * The cursor must have "key" and "time" columns; RecordAdapter reads them and closes it.
	 */
	protected abstract Cursor queryRecords();
	/**
	 * String resource used as a format string, with the formatted record time as its single
	 * argument.
	 */
	public abstract int getDateDisplayFormatId();
	/**
	 * When false, the sort key stays hidden and its tag is null.
	 */
	public boolean isSortingAvailable() {
		return false;
	};

	private ListView mList;

	/**
	 * Tag values on mKey2 naming the action its next click performs.
	 */
	private final Integer SELECT_ALL = 1000;
	private final Integer UNSELECT_ALL = 1001;

	/**
	 * Tag values on mKey3; SORT_DATE means the next click sorts by date. SORT_NONE is null, so
	 * neither sort branch in onClick matches it.
	 */
	private final Integer SORT_DATE = 2000;
	private final Integer SORT_BOOK = 2001;
	private final Integer SORT_NONE = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ed_range_list);
		Sys.init(this);
		mUserDb = UserDatabase.getInstance();
		mUserDb.open(this);

		mTitle = (TextView)findViewById(R.id.ed_range_title);
		mNoInfoTitle = (TextView)findViewById(R.id.ed_range_no_info_title);

		mKey1 = (ImageView)findViewById(R.id.ed_range_imgkey1);
		mKey2 = (ImageView)findViewById(R.id.ed_range_imgkey2);
		mKey3 = (ImageView)findViewById(R.id.ed_range_imgkey3);

		mKey1.setOnClickListener(this);
		mKey2.setOnClickListener(this);
		mKey3.setOnClickListener(this);

		mKey1.setImageResource(R.drawable.edb_trash_button);
		mKey2.setImageResource(R.drawable.edb_selectall_button);
		mKey3.setImageResource(R.drawable.edb_sortbybook_button);

		mList = (ListView)findViewById(R.id.list);

		setupAdapter(queryRecords());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}

	protected void setupAdapter(Cursor c) {
		RecordAdapter adapter = new RecordAdapter(this, c);
		// Carries the previous sort order into the rebuilt list; on the first build there is none,
		// so items stay in cursor order while isSortedbyDate still reports true.
		if (mAdapter != null)
			adapter.sort(mAdapter.isSortedbyDate());
		mAdapter = adapter;

		if (mAdapter.getCount() == 0) {
			mNoInfoTitle.setVisibility(View.VISIBLE);
		} else {
			mNoInfoTitle.setVisibility(View.GONE);
		}

		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mAdapter);

		// A new adapter always starts outside selection mode, so after a reload this restores the
		// list-mode keys.
		setupKeys(mAdapter.isSelectionMode());
	}

	@Override
	public void onClick(View aView) {
		if (mAdapter == null) return;

		if (mAdapter.isSelectionMode()) {
			if (aView.equals(mKey1)) {
				// Captured before the dialog opens, so the indices deleted are those checked when
				// the key was pressed.
				final ArrayList<String> records = mAdapter.getSelected();
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int response) {
						if (response == DialogInterface.BUTTON_POSITIVE) {
							postDeleteAction(records);
						} else {
							// Declining still goes through postDeleteAction, with null as the
							// list.
							postDeleteAction(null);
						}
					}
				};

				// Pressing delete with nothing checked simply leaves selection mode.
				if (records.isEmpty()) {
					mAdapter.setSelectionMode(false);
					setupKeys(mAdapter.isSelectionMode());
				} else {
					Alert.box(RecordSelector.this, R.string.ed_alert,
							R.string.ed_npad_context_delete_warning,
							listener,
							listener);
				}
			}

			if (aView.equals(mKey2)) {
				// The tag is read once, so after the first branch switches it to UNSELECT_ALL the
				// second check still sees the old value and only one branch runs per click.
				Integer tag = (Integer)mKey2.getTag();

				if (SELECT_ALL.equals(tag)) {
					mAdapter.checkAll(true);
					mKey2.setTag(UNSELECT_ALL);
					mKey2.setImageResource(R.drawable.edb_unselectall_button);
				}

				if (UNSELECT_ALL.equals(tag)) {
					mAdapter.checkAll(false);
					mKey2.setTag(SELECT_ALL);
					mKey2.setImageResource(R.drawable.edb_selectall_button);
				}
			}

		} else {
			if (aView.equals(mKey1)) {
				if (aView.equals(mKey1)) {
					// Outside selection mode the delete key only shows the checkboxes; the
					// deletion itself happens on a later press.
					mAdapter.setSelectionMode(true);
				}

				setupKeys(mAdapter.isSelectionMode());
			}

			if (aView.equals(mKey3)) {
				// The dialog cannot be cancelled by the user; the posted runnable closes it once
				// sorting is done.
				final AlertDialog ad = new AlertDialog.Builder(this)
				// icon
						.setIcon(com.fennoria.BibleReader.DataEngine.R.drawable.ed_reader_icon)
						// title
						.setTitle(getResources().getString(com.fennoria.BibleReader.DataEngine.R.string.ed_reader_name))
						// body text
						.setMessage(com.fennoria.BibleReader.DataEngine.R.string.ed_sorting).setCancelable(false)
						.create();

				Integer tag = (Integer)mKey3.getTag();

				if (SORT_DATE.equals(tag)) {
					ad.show();
					// The sort is posted 100 ms later instead of run inline, giving the shown
					// dialog a chance to draw before the sort occupies the UI thread.
					mList.postDelayed(new Runnable(){
						public void run() {
							mAdapter.sort(true);
							ad.cancel();
							// After a date sort the key offers sorting by book next.
							mKey3.setTag(SORT_BOOK);
							mKey3.setImageResource(R.drawable.edb_sortbybook_button);
						}}, 100);
				}

				if (SORT_BOOK.equals(tag)) {
					ad.show();
					mList.postDelayed(new Runnable(){
						public void run() {
							mAdapter.sort(false);
							ad.cancel();
							mKey3.setTag(SORT_DATE);
							mKey3.setImageResource(R.drawable.edb_sortbytime_button);
						}}, 100);
				}
			}
		}
	}

	private void postDeleteAction(ArrayList<String> records) {
		// A positive count is reported and the list requeried; zero reports that nothing was
		// deleted; a negative count clears all checks and leaves selection mode without
		// requerying.
		int deleted = deleteRecords(records);
		if (deleted > 0) {
			// delete successfully
			String msg = String.format(
					Sys.d.str(R.string.eb_record_del_msg_format),
					deleted);
			Toast.makeText(RecordSelector.this, msg, Toast.LENGTH_LONG)
					.show();
			setupAdapter(queryRecords());
		}
		if (deleted == 0) {
			// canceled
			Toast.makeText(RecordSelector.this,
					Sys.d.str(R.string.eb_record_no_delete),
					Toast.LENGTH_LONG).show();
		}
		if (deleted < 0) {
			// delete failure
			mAdapter.checkAll(false);
			mAdapter.setSelectionMode(false);
			setupKeys(mAdapter.isSelectionMode());
		}
	}

	private void setupKeys(boolean aIsSelectiongMode) {
		if (aIsSelectiongMode) {
			// In NPAD selection mode, there are both buttons Delete, and
			// SelectAll
			mKey1.setVisibility(View.VISIBLE);

			// Entering selection mode always resets the toggle to select-all, even if it showed
			// unselect-all last time.
			mKey2.setImageResource(R.drawable.edb_selectall_button);
			mKey2.setTag(SELECT_ALL);
			mKey2.setVisibility(View.VISIBLE);

			mKey3.setVisibility(View.GONE);
		} else {
			// In NPAD list display mode, there are the Delete button and,
			// if sorting is available, the sort button
			mKey1.setVisibility(View.VISIBLE);

			mKey2.setVisibility(View.GONE);

			if (isSortingAvailable()) {
				// The key offers the opposite of the current order: a list sorted by date shows
				// the sort-by-book button.
				if (mAdapter.isSortedbyDate()) {
					mKey3.setImageResource(R.drawable.edb_sortbybook_button);
					mKey3.setTag(SORT_BOOK);
				} else {
					mKey3.setImageResource(R.drawable.edb_sortbytime_button);
					mKey3.setTag(SORT_DATE);
				}
				mKey3.setVisibility(View.VISIBLE);
			} else {	
				mKey3.setVisibility(View.GONE);
				mKey3.setTag(SORT_NONE);
			}
		}
	}

	/**
	 * Holds the records as RecordAdaptedItem objects copied out of the cursor, with the selection
	 * and sort modes; it is also the list's item-click listener and each row checkbox's change
	 * listener.
	 */
	protected class RecordAdapter extends BaseAdapter implements
	AdapterView.OnItemClickListener,
	CompoundButton.OnCheckedChangeListener {
		private ArrayList<RecordAdaptedItem> mmItems;
		private LayoutInflater mmInflater;
		private boolean mmSelectionMode = false;
		private boolean mmSortByDate = true;

		public RecordAdapter(Context aContext, Cursor aCursor) {
			// With a null or empty cursor the list stays empty and no inflater is created.
			if (aCursor == null || aCursor.getCount() < 1) {
				mmItems = new ArrayList<RecordAdaptedItem>(); // empty list
				if (aCursor != null) aCursor.close();
				return;
			}

			mmInflater = LayoutInflater.from(aContext);

			int count = aCursor.getCount();
			int i_index = aCursor.getColumnIndex("key");
			int i_time = aCursor.getColumnIndex("time");

			mmItems = new ArrayList<RecordAdaptedItem>();
			aCursor.moveToFirst();

			for (int i = 0; i < count; i++) {
				RecordAdaptedItem item = new RecordAdaptedItem(
						aCursor.getString(i_index),
						aCursor.getString(i_time));
				mmItems.add(item);
				// Stops early if the cursor runs out before count rows.
				if (!aCursor.moveToNext()) break;
			}
			aCursor.close();
		}

		public boolean isSortedbyDate() {
			return mmSortByDate;
		}

		/**
		 * By date, larger time first: t1.time 5000 and t2.time 8000 give (8000-5000)/1000 = 3,
		 * placing t2 ahead. The difference is in whole seconds, so times under a second apart
		 * compare equal. By book it defers to RecordAdaptedItem.compareTo.
		 */
		public void sort(final boolean byDate) {
			mmSortByDate = byDate;
			Collections.sort(
					mmItems, new Comparator<RecordAdaptedItem>() {
						public int compare(RecordAdaptedItem t1, RecordAdaptedItem t2) {
							if (byDate) {
								return ((int)((t2.time - t1.time)/1000L));
							} else {
								return t1.compareTo(t2);
							}
						}});
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mmItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read by position from mmItems, so no item object is handed out.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			if (convertView == null) {
				v = createView(parent);
			} else {
				v = convertView;
			}

			bindView(v, position);

			return v;
		}

		private View createView(ViewGroup parent) {
			// The icon comes from mImgResId, which subclasses can change before rows are created.
			View aView = mmInflater.inflate(R.layout.eb_record_row, null);
			ImageView img = (ImageView)aView.findViewById(R.id.eb_record_icon);
			img.setImageResource(mImgResId);
	
			CheckBox checkbox = (CheckBox)aView.findViewById(R.id.eb_record_checkbox);
			// The listener is attached once per inflated row; recycled rows keep it and only their
			// tag changes in bindView.
			checkbox.setOnCheckedChangeListener(this);
			
			return aView;
		}

		private void bindView(View aView, int aPosition) {
			TextView v1 = (TextView)aView.findViewById(R.id.eb_record_1);
			TextView v2 = (TextView)aView.findViewById(R.id.eb_record_2);
			TextView v3 = (TextView)aView.findViewById(R.id.eb_record_date);
			CheckBox ck = (CheckBox)aView.findViewById(R.id.eb_record_checkbox);

			if (mmItems.get(aPosition).key1 != null) {
				v1.setText(DisplayText.bibleShort(mmItems.get(aPosition).key1, mmItems.get(aPosition).key2));
			}

			v2.setVisibility(View.GONE);

			v3.setText(mmItems.get(aPosition).date);

			if (mmSelectionMode) {
				ck.setVisibility(View.VISIBLE);
				// The tag is set before setChecked so any change callback this fires writes to
				// this row's item; the 1000 offset means position 3 gets tag 1003.
				ck.setTag(1000+aPosition);
				ck.setChecked(mmItems.get(aPosition).checked);
			} else {
				ck.setVisibility(View.GONE);
				// the tag is not cleared here
			}
		}

		public void checkAll(boolean aValue) {
			for (int i = 0; i < mmItems.size(); i++)
				mmItems.get(i).checked = aValue;

			notifyDataSetChanged();
		}

		public void setSelectionMode(boolean aValue) {
			// Only a real change triggers a redraw.
			if (aValue != mmSelectionMode) {
				mmSelectionMode = aValue;
				notifyDataSetChanged();
			}
		}

		public boolean isSelectionMode() {
			return mmSelectionMode;
		}

		/**
		 * Returns the full index strings of checked items in current display order.
		 */
		public ArrayList<String> getSelected() {
			ArrayList<String> selected = new ArrayList<String>();

			for (int i = 0; i < mmItems.size(); i++) {
				if (mmItems.get(i).checked) {
					selected.add(mmItems.get(i).index);
				}
			}

			return selected;
		}

		public void onItemClick(AdapterView<?> aAdapter, View aView,
				int aPosition, long aID) {
			if (mmSelectionMode) {
				// In selection mode a row click toggles its item, and the redraw re-binds the
				// checkbox to the new value.
				mmItems.get(aPosition).checked = !mmItems.get(aPosition).checked;
				this.notifyDataSetChanged();
			} else {
				String book;
				String chapter = null;
				String verse;

				// key1 splits at its first dot into book and verse, and chapter is key2 up to its
				// first dot: index A.B:C.D gives book A, verse B, chapter C. Without a dot in key1
				// nothing is opened; chapter stays null when key2 is missing or has no dot.
				String[] keys = mmItems.get(aPosition).key1.split("\\.", 2);
				book = keys [0];

				if (mmItems.get(aPosition).key2 != null) {
					int i = mmItems.get(aPosition).key2.indexOf(".");
					if (i >= 0) {
						chapter = mmItems.get(aPosition).key2.substring(0, i);
					}
				}

				if (keys.length > 1) {
					verse = keys [1];
					Module.callBibleFull(RecordSelector.this, book, chapter, verse);
					// The activity closes only when runQueue reports true.
					if (Module.runQueue(RecordSelector.this)) {
						finish();
					}
				}
			}
		}

		public void onCheckedChanged(CompoundButton aChxbx, boolean aChecked) {
			// Boxes that bindView has never tagged are ignored; tag 1003 maps back to item 3.
			Integer index = (Integer)aChxbx.getTag();
			if (index == null) {
				return;
			} else {
				index -= 1000;
			}

			if (index >= 0) {
				mmItems.get(index).checked = aChecked;
			}
		}
	}

	protected class RecordAdaptedItem {
		public String key1;
		public String key2;
		public String date;
		public long time;
		boolean checked = false;
		public String index;

		/**
		 * aIndex is split on colons: the first part is key1, the second is key2 (null if absent),
		 * and any further parts are dropped.
		 */
		public RecordAdaptedItem(String aIndex, String aTime) {
			index = aIndex;
			String[] elements = aIndex.split(":");

			key1 = elements[0];

			if (elements.length > 1) {
				key2 = elements[1];
			} else {
				key2 = null;
			}

			String[] format_pair = new String[1];
			// The subclass's format string receives the formatted time as its only argument.
			String date_format = Sys.d.str(getDateDisplayFormatId());

			time = setTime(aTime);
			Time t = new Time();
			t.set(time);
			format_pair[0] = DisplayText.fulltime(t);
			date = String.format(date_format, format_pair);
		}

		/**
		 * An unparseable timestamp leaves the result at 0; otherwise the parsed milliseconds are
		 * offset by the millisecond value of a freshly constructed Time.
		 */
		private long setTime(String aTime) {
			long result = 0;
			try {
				result = Timestamp.valueOf(aTime).getTime() - (new Time()).toMillis(true);
			} catch (IllegalArgumentException e) {
			}
			return result;
		}

		/**
		 * Orders by key1, then by key2, both through DisplayText.compareKey.
		 */
		public int compareTo(RecordAdaptedItem aItem) {
			int result = DisplayText.compareKey(this.key1, aItem.key1);

			if (result != 0) return result;

			return DisplayText.compareKey(this.key2, aItem.key2);
		}

	}
}
