/*
 * Shows the introduction records of one type, named by the intent's data string, and opens the one
 * the user taps. onCreate finds the views, hides the three key buttons and calls setupAdapter.
 * setupAdapter copies the matching records from Sys.d, sets the title and empty-list text, and
 * installs an anonymous RecordAdapter whose callIntroduction queues the chosen record through
 * Module. The adapter keeps parallel arrays indexed by row position. Selection mode decides
 * whether rows show checkboxes and whether a tap toggles a row's flag or opens the record.
 */
package com.fennoria.BibleReader.DataEngine.Intro;

import android.content.Context;
import android.os.Bundle;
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

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.AssociatedInfo;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.BooksIntroInfo;
import com.fennoria.BibleReader.System.IntroInfo;
import com.fennoria.BibleReader.System.MiscInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.PeoplesInfo;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Introduction selector.
 * Lists the introduction records of one type (peoples, books or misc) and opens the chosen one.
 */
public class IntroductionSelector extends EZActivity implements View.OnClickListener {

	/**
	 * Holds names, ids, master names and check flags in arrays of equal length, so a row position
	 * indexes all four. The same object is both the list's adapter and its item-click listener.
	 */
	protected abstract class RecordAdapter extends BaseAdapter 
		implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
		
		private LayoutInflater mmInflater;
		private String[] mmMasters;
		private String[] mmNames;
		private String[] mmIds;
		
		/**
		 * Kept apart from the checkbox views, because recycled row views are rebound to other
		 * positions.
		 */
		private boolean[] mmChecked;
		private boolean mmSelectionMode = false;
	
		public RecordAdapter(Context mmContext, ArrayList<IntroInfo> introItems) {
			// With no records, all arrays are empty and mmInflater stays null. getCount then
			// returns 0, so getView and createView are never reached.
			if(introItems == null || introItems.size() < 1) {
				mmNames = mmIds = mmMasters = new String[0];
				mmChecked = new boolean[0];
				return;
			}
			mmInflater = LayoutInflater.from(mmContext);
			int len = introItems.size();
			mmNames = new String[len];
			mmIds = new String[len];
			mmMasters = new String[len];
			mmChecked = new boolean[len];

			Map<String, AssociatedInfo> ai = Sys.d.getAssociatedResources();
			for(int i = 0; i < len; ++i) {
				IntroInfo obj = introItems.get(i);
				mmNames[i] = obj.fullname;
				mmIds[i] = obj.id;
				AssociatedInfo ainfo = ai.get(obj.masterId);
				// Records whose masterId has no associated resource get an empty subtitle instead
				// of null.
				mmMasters[i] = ainfo == null ? "" : ainfo.fullname;
				mmChecked[i] = false;
			}
		}

		public int getCount() {
			return mmMasters.length;
		}

		public Object getItem(int position) {
			// Rows are identified only by position; ids come from mmIds through getSelected or
			// onItemClick.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View view, ViewGroup parent) {
			View v = (view == null) ? createView(parent) : view;
			bindView(v, position);
			return v;
		}

		private View createView(ViewGroup parent) {
			View v = mmInflater.inflate(R.layout.ed_record_row, null);
			ImageView imgView = (ImageView)v.findViewById(R.id.ed_record_icon);
			// mImgResId is read from the outer activity only when a row is inflated. Recycled rows
			// keep whatever icon they were created with.
			if(mImgResId == 0)
				imgView.setVisibility(View.GONE);
			else
				imgView.setImageResource(mImgResId);

			CheckBox checkbox = (CheckBox)v.findViewById(R.id.ed_record_checkbox);
			checkbox.setOnCheckedChangeListener(this);
			return v;
		}

		private void bindView(View view, int position) {
			TextView textView = (TextView)view.findViewById(R.id.ed_record_1);
			textView.setText(mmNames[position]);
			textView = (TextView)view.findViewById(R.id.ed_record_2);
			textView.setVisibility(View.GONE);
			textView = (TextView)view.findViewById(R.id.ed_record_subtitle);
			textView.setText(mmMasters[position]);
			
			CheckBox checkbox = (CheckBox)view.findViewById(R.id.ed_record_checkbox);
			// The tag is set before setChecked because setChecked fires onCheckedChanged, which
			// reads the tag. The listener then writes the same value back to the right row instead
			// of to the row the view showed before.
			if(mmSelectionMode) {
				checkbox.setVisibility(View.VISIBLE);
				// the tag carries the row position, offset by 1000
				checkbox.setTag(position + 1000);
				checkbox.setChecked(mmChecked[position]);
			} else {
				checkbox.setVisibility(View.GONE);
			}
		}
		
		public void checkAll(boolean b) {
			for(int i = 0; i < mmChecked.length; i++) {
				mmChecked[i] = b;
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Redraws only on a real change, so calling it again with the same mode costs nothing.
		 */
		public void setSelectionMode(boolean selMode) {
			if(selMode != mmSelectionMode) {
				mmSelectionMode = selMode;
				notifyDataSetChanged();
			}
		}
		public boolean isSelectionMode() {
			return mmSelectionMode;
		}
		
		public ArrayList<String> getSelected() {
			ArrayList<String> s = new ArrayList<String>();
			for(int i = 0; i < mmChecked.length; i++) {
				if(mmChecked[i])
					s.add(mmIds[i]);
			}
			return s;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(mmSelectionMode) {
				// Toggles the flag and redraws, so the visible checkbox follows the flag.
				mmChecked[position] = !mmChecked[position];
				notifyDataSetChanged();
			} else {
				callIntroduction(mmIds[position]);
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checkboxes never bound in selection mode have no tag and are ignored.
			Integer pos = (Integer)buttonView.getTag();
			if(pos == null)
				return;
			// A tag of 1003, for example, gives row 3. Only negative results are skipped.
			int p = pos - 1000;
			if(p >= 0)
				mmChecked[p] = isChecked;
		}
		
		/**
		 * Receives the id of the tapped record when the adapter is not in selection mode.
		 */
		public abstract void callIntroduction(String key);
	}

	protected TextView mTitle;
	protected TextView mNoInfoTitle;
	protected ImageView mKey1;
	protected ImageView mKey2;
	protected ImageView mKey3;
	private ListView mList;
	protected RecordAdapter mAdapter;
	/**
	 * Taken from the intent's data string in onCreate and compared with the BaseInfo type
	 * constants in setupAdapter.
	 */
	protected String mIntroType = null;
	protected int mImgResId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ed_range_list);
		Sys.init(this);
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
		mKey3.setImageResource(R.drawable.edb_unselectall_button);
		mKey1.setVisibility(View.GONE);
		mKey2.setVisibility(View.GONE);
		mKey3.setVisibility(View.GONE);
		
		mList = (ListView)findViewById(R.id.list);
		mIntroType = this.getIntent().getDataString();
		
		setupAdapter(mIntroType);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}

	
	protected void setupAdapter(String type)
	{
		ArrayList<IntroInfo> introInfos = new ArrayList<IntroInfo>();
		// The three checks are independent. A type that matches none leaves the list empty and the
		// title unchanged.
		if(type.equals(BaseInfo.PEOPLES)) {
			for(PeoplesInfo obj : Sys.d.peoplesResources)
				introInfos.add(obj);
			mTitle.setText(R.string.ed_intro_peoples);
			mNoInfoTitle.setText(R.string.ed_intro_no_people);
		}

		if(type.equals(BaseInfo.BOOKS_INTRO)) {
			for(BooksIntroInfo obj : Sys.d.bksintroResources)
				introInfos.add(obj);
			mTitle.setText(R.string.ed_intro_books);
			mNoInfoTitle.setText(R.string.ed_intro_no_book);
		}

		if(type.equals(BaseInfo.MISC)) {
			for(MiscInfo obj : Sys.d.miscResources)
				introInfos.add(obj);
			mTitle.setText(R.string.ed_intro_misc);
			mNoInfoTitle.setText(R.string.ed_intro_no_misc);
		}
		
		mAdapter = new RecordAdapter(this, introInfos) {
			@Override
			public void callIntroduction(String key) {
				if(mIntroType == null)
					return;
				// Queues the introduction for this record and type, then runs the queue with this
				// activity.
				Module.callIntroduction(IntroductionSelector.this, key, mIntroType);
				Module.runQueue(IntroductionSelector.this);
			}
		};

		// Shows the empty-list text only when no record was collected.
		mNoInfoTitle.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mAdapter);
		// A new adapter starts outside selection mode, so this hides all three keys.
		setupKeys(mAdapter.isSelectionMode());		
	}
	
	/**
	 * In selection mode only the select-all key is shown; otherwise all keys are hidden.
	 */
	private void setupKeys(boolean inSelectMode) {
		if(inSelectMode) {
			mKey1.setVisibility(View.GONE);
			mKey2.setVisibility(View.VISIBLE);
			mKey3.setVisibility(View.GONE);
		} else {
			mKey1.setVisibility(View.GONE);
			mKey2.setVisibility(View.GONE);
			mKey3.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
	}


}
