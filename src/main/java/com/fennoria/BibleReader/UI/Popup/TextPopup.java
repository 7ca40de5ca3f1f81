/*
 * Plain popup that shows one HTML string in the content view, with the list, title and the first
 * three buttons hidden, so the close button is the only one left.
 */
package com.fennoria.BibleReader.UI.Popup;

import android.content.Context;
import android.view.View;

import com.fennoria.BibleReader.Common.Tools.Html;

public class TextPopup extends StaticPopup
{
	public TextPopup(Context context)
	{
		super(context);

		mList.setVisibility(View.GONE);
		mTitle.setVisibility(View.GONE);
		mKey1.setVisibility(View.GONE);
		mKey2.setVisibility(View.GONE);
		mKey3.setVisibility(View.GONE);
	}

	@Override
	public void init(String... content)
	{
		if (mContent != null && content[0] != null)
			mContent.setText(Html.fromHtml(content[0]));
	}
}
