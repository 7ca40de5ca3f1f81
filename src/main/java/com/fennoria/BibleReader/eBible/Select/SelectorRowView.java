/*
 * Implements one wheel-style picker column: a scroll view whose single vertical layout holds one
 * fixed-height text row per data item. Top and bottom padding are sized so that a scroll offset of
 * row × row height puts that row in the middle. When a touch ends, a background task waits for
 * scrolling to stop. The UI thread then rounds the offset to the nearest row, eases the view there
 * and reports the index to the owning SelectorView. Programmatic moves wait until onDraw has
 * applied stable padding, because the offsets depend on it.
 */
package com.fennoria.BibleReader.eBible.Select;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectorRowView extends ScrollView
{
	private Context mContext;
	private LinearLayout mLayout;
	private SelectorView mParent;
	private ArrayList<String> mDataSet;
	private int mHeight;
	/**
	 * Padding last applied to the row layout; refresh resets it to 0 so the next onDraw applies
	 * padding again and holds moves until it settles.
	 */
	private int mPaddingThis = 0;
	/**
	 * Last valid index, -1 for an empty list; every move and snap is clamped to it.
	 */
	private int mMaxDataIndex;
	private int mSelectedRow = 0;
	private boolean isTouched = false;
	/**
	 * True while padding may still change; moveTo then only records its target in mPreSelectedRow,
	 * where -1 means none, for onDraw to apply.
	 */
	private Boolean justAdjust = true;
	private int mPreSelectedRow = -1;

	public SelectorRowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mLayout = new LinearLayout(context);
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mLayout.setOrientation(LinearLayout.VERTICAL);
		addView(mLayout);
		mContext = context;

		setVerticalScrollBarEnabled(false);
	}

	public void setDataSet(ArrayList<String> data, int rowHeight, boolean isSecondarySelector)
	{
		// The old list is emptied in place, and the new one is kept without copying.
		if (mDataSet != null) mDataSet.clear();
		isSecondaryView = isSecondarySelector;
		mDataSet = data;
		mHeight = rowHeight;
		mMaxDataIndex = data.size() - 1;

		updateViews();
	}

	private void updateViews()
	{
		mLayout.removeAllViews();
		for (int i = 0; i < mDataSet.size(); i++)
		{
			TextView item = new TextView(mContext);
			item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
			item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			item.setText(mDataSet.get(i));
			item.setTextColor(Color.DKGRAY);
			mLayout.addView(item);
		}

		// Keeps the selection valid when the list shrinks: index 8 becomes 3 when the new list has
		// 4 rows.
		if (mSelectedRow >= mDataSet.size() && !mDataSet.isEmpty()) mSelectedRow = mDataSet.size() - 1;
	}

	public void setParent(SelectorView parent)
	{
		mParent = parent;
	}

	public void refresh()
	{
		updateViews();
		mPaddingThis = 0;
		smoothScrollTo(0, mSelectedRow * mHeight);
	}

	synchronized public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Padding that centres one row: a 500 px view with 100 px rows gets 200 px above and
		// below, so scroll 300 centres row 3.
		int newPadding = (getHeight() - mHeight) / 2;
		if (newPadding < 0) newPadding = 0;

		if (mPaddingThis == newPadding)
		{
			// Padding is stable, so a deferred move can now land on the right offset.
			if (justAdjust && mPreSelectedRow > -1)
			{
				justAdjust = false;
				moveTo(mPreSelectedRow);
				mPreSelectedRow = -1;
			}
			return;
		}

		// Padding just changed, so later moves wait until a draw sees it unchanged.
		justAdjust = true;
		getChildAt(0).setPadding(0, newPadding, 0, newPadding);
		mPaddingThis = newPadding;
	}

	
	private ScrollingMonitor mScrollMon = null;
	private int lastY = -1;
	private int thisY = 0;
	private boolean isSecondaryView = false;

	public boolean onTouchEvent(MotionEvent ev)
	{
		// Secondary selectors with fewer than three rows ignore touches, so they cannot be
		// scrolled.
		if (mDataSet.size() < 3 && isSecondaryView) return false;
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			isTouched = true;
			break;
		case MotionEvent.ACTION_UP:
			isTouched = false;
			// A monitor that is still polling will snap when it finishes, so no second one is
			// started.
			if (mScrollMon != null && mScrollMon.busy) break;
			// -1 marks that no scroll has been seen since the release; the poll loop treats a
			// second -1 read as scrolling having stopped.
			thisY = -1;
			lastY = getScrollY();
			mScrollMon = new ScrollingMonitor();
			mScrollMon.executeTask();
			break;
		}
		return super.onTouchEvent(ev);
	}

	private class ScrollingMonitor extends AsyncTask<Boolean, Boolean, Boolean>
	{
		public boolean busy = true;
		/**
		 * Fraction of a row at which snapToCenter rounds up; polling moves it by 0.1 per step
		 * according to scroll direction, and the guards keep it within a few steps of 0.5.
		 */
		private float roundLine = 0.5f;

		@TargetApi(11)
		public AsyncTask<Boolean, Boolean, Boolean> executeTask(Boolean... params)
		{
			// Below API 11 plain execute is used; from 11 on, the thread pool executor is named so
			// the poll does not queue behind other serial AsyncTasks.
			if (Build.VERSION.SDK_INT < 11)
			{
				return super.execute(params);
			}
			else
			{
				return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			}
		}

		// Polls until scrolling stops, shifting the rounding threshold by the scroll direction
		protected Boolean doInBackground(Boolean... params)
		{
			try
			{
				while (true)
				{
					final int thisY = SelectorRowView.this.thisY;
					// Stops when two reads 100 ms apart match, including two -1 reads when no
					// scroll followed the release.
					if (thisY == lastY) break;
					if (thisY != -1)
					{
						// Moving down raises the threshold so the fractional row tends to round
						// down; moving up lowers it.
						if (thisY > lastY && (roundLine <= 0.7f)) roundLine += 0.1f;
						if (thisY < lastY && (roundLine >= 0.3f)) roundLine -= 0.1f;
					}
					lastY = thisY;
					Thread.sleep(100);
				}
			}catch(InterruptedException e){}
			
			busy = false;
			return true;
		}

		protected void onPostExecute(Boolean result)
		{
			// Runs on the UI thread, so snapping may touch the view here.
			snapToCenter(roundLine);
		}
	}
	
	private void slowlyScrollTo(final int targetY)
	{
		final float startY = getScrollY();
		final float dist = targetY - startY;
		// Eases at half a pixel per 10 ms tick: 40 px down gives an 800 ms timer and alpha 0.5, so
		// after 400 ms the offset is start + 20.
		final float period = dist * 20.0f;
		final float divideBy = Math.abs(period);
		final float alpha = (dist * 10.0f) / divideBy;

		new CountDownTimer((int) Math.abs(period), 10)
		{
			public void onFinish()
			{
				// A new touch stops the easing so it does not fight the finger.
				if (isTouched) return;
				// The final exact scroll covers whatever the truncated tick offsets left.
				smoothScrollTo(0, targetY);
			}

			public void onTick(long millisUntilFinished)
			{
				if (isTouched)
				{
					cancel();
					return;
				}
				final float current = Math.abs(period) - millisUntilFinished;
				int angle = (int) (current / 10.0f * alpha + startY);
				smoothScrollTo(0, angle);
			}
		}.start();
	}

	public int getPosition()
	{
		// -1 for an empty list, otherwise the index last snapped to or set.
		if (mDataSet.isEmpty()) return -1;
		return mSelectedRow;
	}

	public void moveToNext()
	{
		// At the last index it steps back one instead of past the end: with 5 rows, 4 goes to 3.
		mSelectedRow = mSelectedRow == mMaxDataIndex ? mSelectedRow - 1 : mSelectedRow + 1;
		moveTo(mSelectedRow);
	}

	public void moveToEnd()
	{
		mSelectedRow = mDataSet.size() - 1;
		moveTo(mSelectedRow);
	}

	synchronized public void moveTo(int targetRow)
	{
		if (targetRow < 0) targetRow = 0;
		if (targetRow > mMaxDataIndex) targetRow = mMaxDataIndex;

		if (justAdjust)
		{
			mPreSelectedRow = targetRow;
			return;
		}

		smoothScrollTo(0, mHeight * targetRow);
		mSelectedRow = targetRow;
	}

	private void snapToCenter(float roundLine)
	{
		// Example: scroll 250 with 100 px rows is 2.5, which gives row 3 at threshold 0.5 but row
		// 2 at 0.6.
		mSelectedRow = (int) roundUp((float) getScrollY() / (float) mHeight, roundLine);
		if (mSelectedRow < 0) mSelectedRow = 0;
		if (mSelectedRow > mMaxDataIndex) mSelectedRow = mMaxDataIndex;
		slowlyScrollTo(mSelectedRow * mHeight);
		// The parent learns the chosen index as soon as the snap starts, not when the easing ends.
		if (mParent != null) mParent.onSelected(mSelectedRow);
	}

	protected void onScrollChanged(int x, int y, int oldx, int oldy)
	{
		// Only records the latest offset for the background poll to read.
		thisY = y;
	}

	private float roundUp(float value, float roundLine)
	{
		int temp = (int) value;
		// Rounds up only when the fraction reaches roundLine: with 0.6, 1.7 gives 2 and 1.5 gives
		// 1.
		if (value >= ((float) temp + roundLine)) return ((float) temp + 1.0f);
		return (float) temp;
	}
}
