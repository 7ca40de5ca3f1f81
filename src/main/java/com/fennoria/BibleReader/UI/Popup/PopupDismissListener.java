/*
 * Callback run on dismissal; it receives the popup recorded through pushPopup, or null if none was
 * pushed.
 */
package com.fennoria.BibleReader.UI.Popup;

public interface PopupDismissListener
{
	public void onDismiss(BasePopup prevPopup);
}
