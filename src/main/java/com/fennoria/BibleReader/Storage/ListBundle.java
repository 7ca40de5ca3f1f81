/*
 * Holds one downloadable catalog entry as parsed from the XML list, together with a picture loaded
 * on demand from the photo cache.
 */
package com.fennoria.BibleReader.Storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.fennoria.BibleReader.System.PathDefs;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.lang.ref.WeakReference;

public class ListBundle implements Serializable {
	private static final long serialVersionUID = 7016987321535986642L;
	public String type, name, description, target, pkg, size;
	public int minapk, seq;
	public boolean isUpgradeAvailable;
	public String introduction;
	public String order;
	public long version;
	public String price;
	public String picture;  // prefix of the cached photo file
	/**
	 * Transient so the bitmap is not serialized with the entry, and weak so it can be reclaimed;
	 * getBitmap reloads it once cleared.
	 */
	private transient WeakReference<Bitmap> bmpRef;
	
	public ListBundle() {
		size = "";
		isUpgradeAvailable = false;
		minapk = -1;
		version = -1;	// default old version
		seq = 0;		// initial sequence
	}
	
	public boolean isInfoValid() {
		// ListTools keeps only entries for which this holds.
		return (type != null && target != null && pkg != null);
	}
	
	public String getIntroduction() {
		// An empty or missing introduction falls back to the description, which may itself be
		// null.
		if (introduction == null || introduction.equals("")) {
			return description;
		} else {
			return introduction;
		}
	}
	
	public String getDescription() {
		return (description == null) ? "" : description;
	}
	
	public void destroy() {
		if (bmpRef != null) {
			Bitmap bmp = bmpRef.get();
			if (bmp != null && !bmp.isRecycled()) bmp.recycle();
			bmpRef = null;
		}
	}
	
	public Bitmap getBitmap() {
		if (bmpRef == null || bmpRef.get() == null) {
			String location = PathDefs.getCachePath("photos", false);
			if (location == null) return null;

			File[] files = new File(location).listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Matches every cached file whose name starts with the picture prefix.
					return (pathname.isFile() && pathname.getName().startsWith(picture));
				}
			});
			if (files == null || files.length == 0) return null;

			// delete other files with the same prefix
			File target = files[0];
			// The first file as listed is kept. File.listFiles gives no fixed order, so which
			// duplicate survives can vary.
			for (int i = 1; i < files.length; i++) {
				files[i].delete();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = DisplayMetrics.DENSITY_HIGH; 
			bmpRef = new WeakReference<Bitmap>(BitmapFactory.decodeFile(target.getAbsolutePath(), options));
			// A file that cannot be decoded is deleted so later calls do not try it again.
			if (bmpRef.get() == null) target.delete();  // if cannot decode, remove it 
		}
		return bmpRef.get();
	}
	
	/**
	 * safe methods for displaying
	 */
	public String display(String art) {
		return (art == null) ? "" : art;
	}
}
