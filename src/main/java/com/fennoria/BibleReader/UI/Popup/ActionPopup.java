/*
 * Shows HTML text whose embedded commands are parsed into ActionObject entries, and turns a tap on
 * one of those spans into an action. A touch-down on the content view finds the character offset
 * under the finger, queues the matching action and highlights its span. A touch-up on the scroll
 * view runs the queued action, and a move for which mMotion.isTouched reports false cancels it.
 * mQueueAction is filled by the content view's events and consumed by the scroll view's events.
 */
package com.fennoria.BibleReader.UI.Popup;

import android.content.Context;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Common.View.RichTextView;
import com.fennoria.BibleReader.System.MotionDetector;

import java.util.ArrayList;

public class ActionPopup extends StaticPopup
{
	protected ArrayList<ActionObject> mActions;

	protected ActionObject mQueueAction = null;
	protected MotionDetector mMotion = new MotionDetector();


	public ActionPopup(Context context)
	{
		super(context);
	}

	public ActionPopup(Context context, int layoutId)
	{
		super(context, layoutId);
	}

	public void setActionObjects(ArrayList<ActionObject> actions)
	{
		mActions = actions;
	}

	/**
	 * This base version only logs the request; StrongsPopup overrides it to act on the type, index
	 * and source.
	 */
	public void executeAction(ActionObject action)
	{
		Cat.v("SNRobot", "Got action request for type=" + action.type +
				" index=" + action.index + " src=" + action.source);
	}

	@Override
	public void init(String... content)
	{
		if (mContent != null && content[0] != null)
		{
			// A new list is made on each call, so spans from the previous text can no longer match
			// a touch.
			mActions = new ArrayList<ActionObject>();

			// Action 수집
			StringBuilder text = new StringBuilder(content[0]);

			// praseCommand fills mActions from the builder's text and returns the string that is
			// then rendered as HTML.
			String parsed = Html.praseCommand(text, mActions);
			mContent.setText(Html.fromHtml(parsed));
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		if (v.equals(mContent) && action == MotionEvent.ACTION_DOWN && mActions != null)
		{
			TextView tv = (TextView) v;
			Layout layout = tv.getLayout();
			// The touch point becomes a character offset in two steps: the y coordinate picks the
			// line, then the x coordinate picks the offset within that line.
			int line = layout.getLineForVertical((int) event.getY());
			int index = layout.getOffsetForHorizontal(line, event.getX());

			// Action 처리
			for (ActionObject ao : (ArrayList<ActionObject>) mActions.clone())
				if (ao.range(2, index))
				{
					mQueueAction = ao;
					setSelected(mContent, ao.getFullOffset(), ao.getFullOffset() + ao.getFullCount());
				}
		}

		if (v.equals(mScroll))
		{
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				mMotion.init(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_UP:
				if (mQueueAction != null)
					executeAction(mQueueAction);

				setUnselect(mContent);
				mQueueAction = null;
				break;

			case MotionEvent.ACTION_MOVE:
				if (!mMotion.isTouched(event.getX(), event.getY()))
				{
					setUnselect(mContent);
					mQueueAction = null;
				}
				break;
			}

			// The scroll view still gets every event, so scrolling keeps working while a tap is
			// being tracked.
			return mScroll.onTouchEvent(event);
		}

		if (v.equals(mList))
			return mList.onTouchEvent(event);

		return false;
	}


	// Private

	private void setSelected(final RichTextView rtv, int begin, int end)
	{
		rtv.setSingleOnClick(0xff0000ff, begin, end);
	}

	private void setUnselect(final RichTextView rtv)
	{
		// Removal is posted to the view's queue, so the highlight is cleared after the current
		// touch event has been handled.
		rtv.post(new Runnable()
		{
			@Override
			public void run()
			{
				rtv.removeSingleOnClick();
			}
		});
	}

}
