/*
 * Saves a JPEG snapshot of a view's drawing cache into a BibleShots folder under the app's
 * external files directory, naming each file by the current time.
 */
package com.fennoria.BibleReader.Common.Tools;

import android.graphics.Bitmap;
import android.text.format.Time;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SpecialTools {
	public static void screenShotTest(View view) {
		view.setDrawingCacheEnabled(true);
		WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(view.getDrawingCache());
		Bitmap b = weakBitmap.get();
		
		Time now = new Time();
		now.setToNow();

		// Without a drawing cache nothing can be written, so the method logs and returns with the
		// cache still enabled.
		if (b == null) {
			Cat.v("eBible", "No drawing cache found!");
			return;
		}
		String path = view.getContext().getExternalFilesDir(null) + "/BibleShots";
		File dir = new File(path);
		if (!dir.isDirectory() || !dir.exists()) {
			dir.mkdirs();
		}
		// format2445 gives a compact timestamp, so each shot taken at a different second gets its
		// own file name.
		String fileName = path + "/screen" + now.format2445() + ".jpg";

		BufferedOutputStream fos;
		try {
			fos = new BufferedOutputStream(new FileOutputStream(fileName));
			// Quality 100 is the top of the JPEG compress range.
			b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			// The cache is switched off only after a successful write; the catch paths leave it
			// on.
			view.setDrawingCacheEnabled(false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
