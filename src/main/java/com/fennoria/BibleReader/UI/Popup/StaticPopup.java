/*
 * Base popup that inflates a layout expected to hold a window, list, title, content, scroller and
 * four image buttons, and registers itself as their touch and click listener. Both constructors
 * call the overridable setup, so a subclass's setup runs before that subclass's field initializers
 * and constructor body. The content text size is stored once as the base for zooming. Dismissal is
 * only forwarded to the registered listener together with the pushed previous popup.
 */
package com.fennoria.BibleReader.UI.Popup;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.View.RichTextView;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;

public class StaticPopup implements BasePopup, View.OnClickListener
{
	protected BasePopup mPrevPopup = null;
	protected PopupDismissListener mListener;

	protected View mLayout;
	protected LinearLayout mWindow;
	protected ScrollView mScroll;
	protected ListView mList;
	protected TextView mTitle;
	protected RichTextView mContent;
	protected ImageView mKey1;
	protected ImageView mKey2;
	protected ImageView mKey3;
	protected ImageView mKey4;

	protected float defaultTextSize;
	protected Context mContext;
	protected boolean rightAlignment;


	public StaticPopup(Context context)
	{
		mContext = context;
		setup(R.layout.ui_popup);
	}

	public StaticPopup(Context context, int layoutId)
	{
		mContext = context;
		setup(layoutId);
	}


	protected void setup(int layoutId)
	{
		// The layout is inflated with the application context and no parent; each lookup below
		// casts, so the layout must use these ids with these view types.
		mLayout = LayoutInflater.from(mContext.getApplicationContext()).inflate(
				layoutId, null);
		mWindow = (LinearLayout) mLayout.findViewById(R.id.ui_popup_window);
		mList = (ListView) mLayout.findViewById(R.id.ui_popup_list);
		mTitle = (TextView) mLayout.findViewById(R.id.ui_popup_title);
		mContent = (RichTextView) mLayout.findViewById(R.id.ui_popup_content);
		mScroll = (ScrollView) mLayout.findViewById(R.id.ui_popup_scroller);
		mKey1 = (ImageView) mLayout.findViewById(R.id.ui_popup_key1);
		mKey2 = (ImageView) mLayout.findViewById(R.id.ui_popup_key2);
		mKey3 = (ImageView) mLayout.findViewById(R.id.ui_popup_key3);
		mKey4 = (ImageView) mLayout.findViewById(R.id.ui_popup_key4);

		// 화면 터치 처리 설정
		mScroll.setOnTouchListener(this);
		mContent.setOnTouchListener(this);
		mList.setOnTouchListener(this);

		// 폰트 세팅
		mTitle.setTypeface(Sys.instance.typeface());
		mContent.setTypeface(Sys.instance.typeface());
		// Captured after the typeface is set and before any zoom, so onZoom always scales from the
		// layout's own size.
		defaultTextSize = mContent.getTextSize();

		// 버튼 리스너 설정
		mKey1.setOnClickListener(this);
		mKey2.setOnClickListener(this);
		mKey3.setOnClickListener(this);
		mKey4.setOnClickListener(this);
	}

	public void setRightAlignment(boolean rightAlignment)
	{
		this.rightAlignment = rightAlignment;

		if (rightAlignment)
			mTitle.setGravity(Gravity.RIGHT);
		else
			mTitle.setGravity(Gravity.LEFT);

		mContent.setGravity(rightAlignment ? Gravity.RIGHT : Gravity.LEFT);
	}


	@Override
	public View getView()
	{
		return mLayout;
	}


	// Listener

	@Override
	public void onClick(View v)
	{
		if (v.equals(mKey4))
			dismiss();
	}

	@Override
	public void onZoom(float steps)
	{
		// steps is a multiplier on the stored size rather than on the current one: with a 30px
		// default, 1.5 gives 45px, and calling it again with 1.5 still gives 45px.
		mContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * steps);
	}


	@Override
	public void init(String ...content) {	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the scroller's events are passed on to its own handler; the content and list views
		// get false.
		if (v.equals(mScroll))
			return mScroll.onTouchEvent(event);
		else
			return false;
	}

	@Override
	public void setPopupDismissListener(PopupDismissListener listener)
	{
		mListener = listener;
	}

	@Override
	public void pushPopup(BasePopup popup)
	{
		mPrevPopup = popup;
	}

	@Override
	public void dismiss()
	{
		// Nothing in this class hides the view; with no listener set, dismiss does nothing.
		if (mListener != null)
			mListener.onDismiss(mPrevPopup);
	}

	@Override
	public boolean hasResource()
	{
		// Always reports the popup as usable; StrongsPopup overrides this with its database state.
		return true;
	}
}
