/*
 * Contract for popups that take touch events, text content, zoom steps and button clicks, and that
 * report dismissal along with a previously pushed popup.
 */
package com.fennoria.BibleReader.UI.Popup;

import android.view.View;

public interface BasePopup extends View.OnTouchListener
{
	public void onClick(View v);
	public void onZoom(float steps);
	public void init(String... content);

	public View getView();
	public boolean hasResource();

	public void setPopupDismissListener(PopupDismissListener listener);
	public void pushPopup(BasePopup popup);
	public void dismiss();
}
