/*
 * Copies text to the clipboard with the ClipData API and labels the clip with a localized string.
 * Null text is stored as an empty string.
 */
package com.fennoria.BibleReader.eBible.Animater;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.R;

public class BibleNewClip {

	@SuppressLint("NewApi")
	public static void clipText(Context context, String clipText) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(Sys.d.str(R.string.eb_selected_copy_text), clipText != null ? clipText : "");
		clipboard.setPrimaryClip(clip);
	}
}
