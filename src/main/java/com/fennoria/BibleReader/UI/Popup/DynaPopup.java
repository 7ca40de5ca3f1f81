/*
 * Feeds a head and body into a DynamicBundle bound to the title, the content view and the action
 * list that ActionPopup's touch handling reads. setup creates both during construction, init
 * restarts the bundle from the top of the scroller, and dismiss stops it.
 */
package com.fennoria.BibleReader.UI.Popup;

import android.content.Context;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.DataType.DynamicBundle;

import java.util.ArrayList;

public class DynaPopup extends ActionPopup
{
	protected DynamicBundle mDynaText;


	public DynaPopup(Context context)
	{
		super(context);
	}

	public DynaPopup(Context context, int layoutId)
	{
		super(context, layoutId);
	}


	@Override
	public void init(String... content)
	{
		String head = null;
		// One string is the body alone; two or more give head from the first and body from the
		// second, and any further strings are ignored.
		String body = content.length == 1 ? content[0] : null;

		if (content.length > 1)
		{
			head = content[0];
			body = content[1];
		}

		if( mDynaText != null )
			mDynaText.stop();

		mScroll.scrollTo(0, 0);
		mDynaText.start(head, body);
	}

	@Override
	protected void setup(int layoutId)
	{
		super.setup(layoutId);

		mActions = new ArrayList<ActionObject>();

		mDynaText = new DynamicBundle(mTitle, mContent, mActions);
	}

	@Override
	public void dismiss()
	{
		mDynaText.stop();

		super.dismiss();
	}
}
