/*
 * Copies text through the older text ClipboardManager. Null text becomes an empty string. With no
 * clipboard service it shows a short toast and returns false.
 */
package com.fennoria.BibleReader.eBible.Animater;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.fennoria.BibleReader.eBible.R;

public class BibleOldClip {

	@SuppressWarnings("deprecation")
	public static boolean clipText(Context context, String clipText) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null) {
			Toast.makeText(context, R.string.eb_selected_clipboard_not_available, Toast.LENGTH_SHORT).show();
			return false;
		}

		clipboard.setText(clipText != null ? clipText : "");
		return true;
	}
}
