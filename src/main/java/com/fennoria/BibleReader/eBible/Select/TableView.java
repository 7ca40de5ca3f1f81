/*
 * Lays out labelled cells as a grid of TableRows. The column count is the screen width for the
 * current orientation divided by a 60 dp minimum cell. The setupTables overloads narrow down to
 * one that stores texts, per-cell colours and a tag offset, then triggers a layout. Each clickable
 * cell carries the tag offset plus its index and reports clicks to the single listener set through
 * setOnClickListener.
 */
package com.fennoria.BibleReader.eBible.Select;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.R;

public class TableView extends TableLayout implements View.OnClickListener
{
	/**
	 * Minimum cell width in dp, scaled by density to pixels.
	 */
	private final int MIN_CELL_SIZE = 60;

	private Context mContext;
	private LayoutInflater mInflater;
	private int mNumOfColumns = 0;
	private String[] mItemTexts;
	private int[] mItemColors;
	private int mDefaultColor = Color.WHITE;
	private int mTagOffset = 0;
	private View.OnClickListener mListener = null;

	public TableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setStretchAllColumns(true);
		setShrinkAllColumns(true);
	}

	public boolean setupTables(int start, int end, int defaultColor, int tagOffset)
	{
		return setupTables(start, end, null, defaultColor, tagOffset);
	}

	public boolean setupTables(int start, int end, String format, int defaultColor, int tagOffset)
	{
		if (start > end) return false;

		// Texts for start..end inclusive: 1 to 3 gives "1", "2", "3", or each number passed
		// through format when one is given.
		String[] itemTexts = new String[end - start + 1];
		for (int i = start; i <= end; i++)
		{
			if (format == null)
				itemTexts[i - start] = String.valueOf(i);
			else
				itemTexts[i - start] = String.format(format, i);
		}

		return setupTables(itemTexts, defaultColor, tagOffset);
	}

	public boolean setupTables(String[] itemTexts, int defaultColor, int tagOffset)
	{
		mDefaultColor = defaultColor;
		// An empty colour array makes every cell take the default colour just stored.
		return setupTables(itemTexts, new Integer[0], tagOffset);
	}

	public boolean setupTables(String[] itemTexts, Integer[] itemColors, int tagOffset)
	{
		// Resetting the count makes the orientation check below see a change and rebuild.
		mNumOfColumns = 0;

		if (itemTexts == null) return false;
		if (itemColors == null) return false;

		mTagOffset = tagOffset;
		mItemTexts = itemTexts;
		mItemColors = new int[mItemTexts.length];
		for (int i = 0; i < mItemColors.length; i++)
		{
			// Items beyond the given colours fall back to mDefaultColor.
			if (i < itemColors.length)
				mItemColors[i] = itemColors[i];
			else
				mItemColors[i] = mDefaultColor;
		}

		onOrientationChanged(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		return true;
	}

	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		mListener = listener;
	}

	public void buildLayout()
	{
		if (mItemTexts == null) return;

		removeAllViews();
		// Example: 39 items in 9 columns give 4 full rows and a fifth row with 3 items and 6 blank
		// cells.
		for (int i = 0; i < mItemTexts.length; i += mNumOfColumns)
		{
			addView(buildRow(i, mNumOfColumns));
		}
	}

	private TableRow buildRow(int offset, int columns)
	{
		TableRow row = new TableRow(getContext());
		for (int i = 0; i < columns; i++)
		{
			TextView cell = (TextView) mInflater.inflate(R.layout.eb_selector_cell, null);
			int id = i + offset;
			// Cells past the last item stay blank with no background, so the last row keeps its
			// column widths.
			if (id < mItemTexts.length)
			{
				cell.setTag(mTagOffset + id);
				cell.setOnClickListener(this);
				
				cell.setText(mItemTexts[id]);
				cell.setTextColor(mItemColors[id]);
				
				final int color = mItemColors[id];
				// Only fully opaque colours make usable cells.
				if ((color & 0xFF000000) == 0xFF000000)
				{
					cell.setText(mItemTexts[id]);
					cell.setTextColor(mItemColors[id]);
				}
				else
				{
					// Must come after setOnClickListener, which makes a view clickable again.
					cell.setClickable(false);
				}
			}
			else
			{
				cell.setBackgroundDrawable(null);
			}
			row.addView(cell);
		}
		return row;
	}

	public void onOrientationChanged(boolean isPortrait)
	{
		int n = 0;
		// Example: at density 2 a cell is 120 px, so a 1080 px width gives 9 columns.
		float cellSize = Sys.d.density() * MIN_CELL_SIZE;
		if (isPortrait)
			n = (int) (Sys.d.wPortrait / cellSize);
		else
			n = (int) (Sys.d.wLandscape / cellSize);

		// The grid is rebuilt only when the column count changes.
		if (n != mNumOfColumns)
		{
			mNumOfColumns = n;
			Cat.v("TableView", "mNumOfColumns=" + mNumOfColumns);
			buildLayout();
		}
	}

	public void onClick(View cell)
	{
		if (mListener != null) mListener.onClick(cell);
	}
}
