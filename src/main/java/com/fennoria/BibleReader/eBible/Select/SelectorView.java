/*
 * Wraps a SelectorRowView inflated from a layout, registers itself as that view's parent, and
 * forwards data, position and refresh calls to it. When the row view snaps to a row it calls
 * onSelected, which is passed on to the registered OnSelectedListener together with this view.
 */
package com.fennoria.BibleReader.eBible.Select;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.fennoria.BibleReader.eBible.R;

import java.util.ArrayList;

public class SelectorView extends RelativeLayout
{
	private SelectorRowView mSelector;
	private OnSelectedListener mListener;

	public interface OnSelectedListener
	{
		public void onSelected(SelectorView parent, int position);
	}

	public SelectorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout unit = (RelativeLayout) inflater.inflate(R.layout.eb_selector_unit, null);
		mSelector = (SelectorRowView) unit.findViewById(R.id.eb_selector_window);
		mSelector.setParent(this);
		addView(unit);
	}

	public void setDataSet(ArrayList<String> data, int rowHeight, boolean isSecondarySelector)
	{
		mSelector.setDataSet(data, rowHeight, isSecondarySelector);
		// New data starts with the last row selected.
		mSelector.moveToEnd();
	}

	public int getPosition()
	{
		return mSelector.getPosition();
	}

	public void setPosition(int n)
	{
		mSelector.moveTo(n);
	}

	public void onSelected(int position)
	{
		// Called by the row view after a snap; with no listener set, the choice is dropped.
		if (mListener != null) mListener.onSelected(this, position);
	}

	public void setOnSelectedListener(OnSelectedListener listener)
	{
		mListener = listener;
	}

	public void moveToNext()
	{
		mSelector.moveToNext();
	}
	
	public void moveToEnd()
	{
		mSelector.moveToEnd();
	}

	public void refresh()
	{
		mSelector.refresh();
	}
}
