/*
 * Shows sectioned data in a ListView by flattening each (section, row) pair into one list
 * position, with a header position before each non-empty section. The host sets dataSource and
 * listener and then calls reloadData, which rebuilds the adapter's index arrays and total; until
 * then the count is zero. Rendering, clicks and checkbox changes all map a position back through
 * those arrays before calling the data source or listener. In edit mode each position gets a
 * checkbox state, and setEditing(COMMIT) turns those states into commitDelete calls grouped by
 * section.
 */
package com.fennoria.BibleReader.eazi;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.fennoria.BibleReader.Common.Tools.Cat;

import java.util.ArrayList;

public class EZTableView extends ListView {
		
	/**
	 * Both must be set before reloadData; if either is null, the adapter reports zero positions.
	 */
	public EZTableViewDataSource dataSource;
	public EZTableViewListener listener;
	
	/**
	 * Fallback row height in sp, used when heightForRow returns zero or less; it is converted to
	 * pixels and one is added.
	 */
	public int defaultCellHeight = 50;
	public int sectionTextSize = 20;
	public int sectionTextColor = Color.GRAY;
	
	private EZListViewAdapter mAdapter = null;
	private ArrayList<EZTableSection> mSections = new ArrayList<EZTableSection>();
	private ArrayList<EZTableViewCell> mCells = new ArrayList<EZTableViewCell>();
	
	public EZTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public EZTableView(Context context) {
		super(context);
		setup();
	}
	
	private void setup() {
		mAdapter = new EZListViewAdapter(this, mSections, mCells);
		setAdapter(mAdapter);
		setOnItemClickListener(mAdapter);
	}
	
	public void reloadData(){
		mAdapter.refresh();
	}
	
	public boolean isEditing(){
		return mAdapter.isEditMode;
	}
	
	/**
	 * DELETE enters edit mode with every check cleared and does nothing if already editing. CANCEL
	 * leaves edit mode. COMMIT leaves edit mode first and then reports the checked rows.
	 */
	public void setEditing(EditCell cell){
		switch (cell) {
			case CANCEL:
				mAdapter.clearEditing();
				break;
			case DELETE:
				mAdapter.startEditing();
				break;
			case COMMIT:
				mAdapter.comitEditing();
				break;
			default:
				break;
		}
	}
	
	private class EZListViewAdapter extends BaseAdapter implements OnItemClickListener, OnClickListener, CompoundButton.OnCheckedChangeListener {
		
		public boolean isEditMode = false;
		public EZTableView tv;
		/**
		 * Parallel arrays indexed by list position: mRowIndex holds the row within its section, or
		 * -1 for a header, and mSectionIndex holds the section. mCheckIndex is non-null only in
		 * edit mode.
		 */
		private int[] mSectionIndex = null;
		private int[] mRowIndex = null;
		private boolean[] mEnableIndex = null;
		private boolean[] mCheckIndex = null;
		private int mTotal = 0;
		private ArrayList<EZTableSection> sections;
		private ArrayList<EZTableViewCell> cells;
		
		public EZListViewAdapter(EZTableView view, ArrayList<EZTableSection> sections, ArrayList<EZTableViewCell> cells){
			this.tv = view;
			this.sections = sections;
			this.cells = cells;
		}
		
		@Override
		public int getCount() {
			return mTotal;
		}

		@Override
		public Object getItem(int position) {
		    return position;
		}

		@Override
		public long getItemId(int position) {
		    return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = null;
			
			int section = mSectionIndex[position];
			int row = mRowIndex[position];
			
			if(tv.dataSource == null || tv.listener == null) return null;
			
			Cat.d1("EZTableView", "listview row: " + position);
			
			// A titled header is bound to a recycled or pooled section view. A null title falls
			// back to the listener's custom header, and then to a pooled or new blank section.
			if(row == -1){
				
				mEnableIndex[position] = false;
				
				EZTableSection tsv = bindSection(convertView, tv.dataSource.titleForSection(tv, section));
				v = tsv != null ? tsv : tv.listener.viewForHeaderInSection(tv, section);
				
				if(v == null) v = getSection();
				
			} else {
				
				// A recycled header cannot serve as a cell, so it is swapped for a pooled cell,
				// which may be null; the data source then gets null as its reuse view.
				if (convertView instanceof EZTableSection)
					convertView = getCell();

				EZTableViewCell lv = convertView instanceof EZTableViewCell ? (EZTableViewCell) convertView : null;
				lv = tv.dataSource.cellForRow(tv, lv, parent, section, row);
				
				boolean canDelete = isEditMode && tv.dataSource.canDelete(tv, mSectionIndex[position], mRowIndex[position]);
				
				// The accessory and checkbox are exclusive: the checkbox shows only for deletable
				// rows in edit mode, and the accessory only outside that case. Each one is tagged
				// with the position.
				lv.setAccessoryListener(lv.accessoryEnable() && !canDelete ? this : null, position);
				lv.setCheckBoxListener(canDelete ? this : null, position);
				
				// Restores the stored state, because a recycled view still carries the check of
				// the row it last showed.
				if (canDelete && mCheckIndex != null)
					lv.checkbox.setChecked(mCheckIndex[position]);
				
				mEnableIndex[position] = lv.isEnabled();
				
				v = lv;
				
				if(v != null){
					// Example: heightForRow 44.2 gives 45 px, and 0 gives the converted default
					// plus one.
					int h = (int) Math.ceil(tv.listener.heightForRow(tv, section, row));
					if(h <= 0) h = EZSys.sp2pxi(lv.getContext(), defaultCellHeight) + 1;
					v.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, h));
				}
				
			}
			
			return v;
		
		}
		
		@Override
		public void onClick(View v) {
			try {
				int idx = (Integer) v.getTag();
				if(tv.listener != null) tv.listener.accessoryButtonTapped(tv, mSectionIndex[idx], mRowIndex[idx]);
			} catch (NumberFormatException e) { }
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(tv.listener != null)
				tv.listener.didSelectRow(tv, view, mSectionIndex[position], mRowIndex[position]);
		}
		
	    private EZTableSection bindSection(View convertView, String title) {
	    	
	        if (!(convertView instanceof EZTableSection))
	        	convertView = null;

        	if(title == null) return null;
        	
	        EZTableSection st = (EZTableSection)(convertView == null ? getSection() : convertView);
	        
	        st.titleView.setText(title);
	        st.setSectionTextColor(sectionTextColor);
	        st.setSectionTextSize(sectionTextSize);
	        
	        return st;
	    
	    }	
	    
	    private EZTableSection getSection(){
	    	
	    	return sections.size() == 0 ? new EZTableSection(tv.getContext()) : sections.remove(0);
	    	
	    }
	    
	    private View getCell(){
	    	
	    	return cells.size() == 0 ? null : cells.remove(0);
	    	
	    }
	    
	    public void refresh(){
			// The total must change before notifyDataSetChanged so the ListView asks only for
			// positions inside the new arrays.
			mTotal = refreshListRow();
	    	notifyDataSetChanged();
	    }
	    
	    private int refreshListRow(){
			
			int r = 0, init;
			
			if(tv.dataSource == null || tv.listener == null) return 0;
			
			// A section count of zero or less switches to sectionless mode: one implicit section 0
			// with no header positions.
			init = Math.max(0, tv.dataSource.numberOfSections(tv));
			boolean hasSection = init != 0;
			
			init = init != 0 ? init : 1;
			
			mRowIndex = null;
			mSectionIndex = null;
			
			// Example with sections of 2 and 1 rows: mRowIndex becomes [-1,0,1,-1,0],
			// mSectionIndex becomes [0,0,0,1,1] and the total is 5. A section with zero rows gets
			// no header and adds nothing to the total.
			for(int i = 0 ; i < init ; i++){
				
				int count = Math.max(0, tv.dataSource.numberOfRowsInSection(tv, i));
				int[] tmp1 = null, tmp2 = null;
				
				if(hasSection){					
					if(count > 0){
						
						tmp1 = new int[count + 1];
						tmp2 = tmp1.clone();
						
						tmp1[0] = -1;
						tmp2[0] = i;
						r++;
						
						for(int j = 1 ; j <= count ; j++){
							
							tmp2[j] = i;
							tmp1[j] = j - 1;
							
						}
						
					}
					
				} else {
					
					tmp1 = new int[count];
					tmp2 = new int[count];
					
					for(int j = 0 ; j < count ; j++){
						
						tmp2[j] = i;
						tmp1[j] = j;
						
					}
					
				}
				
				mSectionIndex = EZSys.arrayConcat(mSectionIndex, tmp2);
				mRowIndex = EZSys.arrayConcat(mRowIndex, tmp1);
				
				r += count;
			
			}
			
			if(mSectionIndex == null) mSectionIndex = new int[0];
			if(mRowIndex  == null) mRowIndex = new int[0];
			
			mEnableIndex = new boolean[mRowIndex.length];
			
			return r;
			
		}
	    
	    public void startEditing(){
	    	
	    	if(isEditMode == false){
	    		isEditMode = true;
	    		mCheckIndex = new boolean[mRowIndex.length];
	    		notifyDataSetChanged();
	    	}
	    	
	    }
	    
	    public void clearEditing(){
	    	
	    	isEditMode = false;
	    	mCheckIndex = null;
	    	notifyDataSetChanged();
	    	
	    }
	    
	    public void comitEditing(){
	    	
	    	if(isEditMode == false) return;
	    	
	    	// Copies are taken first because clearEditing sets mCheckIndex to null, and the loop
	    	// still needs the checks.
	    	int[] tmp1 = mRowIndex.clone();
	    	int[] tmp2 = mSectionIndex.clone();
	    	boolean[] tmp3 = mCheckIndex.clone();
	    	int[] rows = null;
	    	
	    	clearEditing();
	    	
	    	// walk backwards so each section header flushes the checked rows collected below it
	    	for(int i = tmp1.length - 1 ; i >= 0 ; i--){
	    		
	    		if(tmp1[i] == -1){
	    			
	    			if(rows != null && rows.length > 0)
	    				tv.dataSource.commitDelete(tv, tmp2[i], rows);
	    			
	    			rows = null;
	    			
	    		} else if(tmp3[i]) {
	    			
	    			// Prepending keeps each section's rows in ascending order. Example: with the
	    			// arrays above and positions 2 and 4 checked, the calls are
	    			// commitDelete(1,[0]) and then commitDelete(0,[1]).
	    			rows = EZSys.arrayConcat(new int[]{ tmp1[i] }, rows);
	    			
	    		}
	    	
	    	}
	    	
	    	// Rows left after the loop had no header above them, which happens only in sectionless
	    	// mode, so they belong to section 0. The indexes are not rebuilt here; reloadData does
	    	// that.
	    	if(rows != null && rows.length > 0){
	    		tv.dataSource.commitDelete(tv, 0, rows);
	    	}
	    	
	    }
	    
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			try {
				
				// The tag is the position set by setCheckBoxListener. Changes made outside edit
				// mode are dropped because mCheckIndex is null.
				int idx = (Integer) buttonView.getTag();
				
				if(mCheckIndex != null)
					mCheckIndex[idx] = isChecked;
				
			} catch(NumberFormatException nfe){ }
			
		}
		
	}
	
	/**
	 * Rows are zero-based within each section, and commitDelete receives a section's checked rows
	 * in ascending order.
	 */
	public interface EZTableViewDataSource {
		public int numberOfSections(EZTableView tableView);
		public int numberOfRowsInSection(EZTableView tableView, int section);
		public EZTableViewCell cellForRow(EZTableView listView, EZTableViewCell reuseView, ViewGroup parent, int section, int row);
		public String titleForSection(EZTableView tableView, int section);
		public boolean canDelete(EZTableView tableView, int section, int row);
		public void commitDelete(EZTableView tableView, int section, int[] rows);
	}
	
	public interface EZTableViewListener {
		public float heightForRow(EZTableView tableView, int section, int row);
		public View viewForHeaderInSection(EZTableView listView, int section);
		public void didSelectRow(EZTableView listView, View reuseView, int section, int row);
		public void accessoryButtonTapped(EZTableView tableView, int section, int row);
	}
	
	public enum EditCell {
		
		CANCEL,
		COMMIT,
		DELETE
		
	}
	
}
