/*
 * Single-method callback taking a view and an untyped argument.
 */
package com.fennoria.BibleReader.eazi;

import android.view.View;

public interface DismissCallback {
	public void onDismiss(View dialogView, Object arg);
}
