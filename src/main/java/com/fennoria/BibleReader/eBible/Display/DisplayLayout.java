/*
 * A linear layout that reports every size change to a ReadingManager it holds only weakly. When
 * the width changes, it also tells the manager's SyncServer, if that server is active, that the
 * orientation changed.
 */
package com.fennoria.BibleReader.eBible.Display;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fennoria.BibleReader.eBible.ReadingManager;
import com.fennoria.BibleReader.eBible.Server.SyncServer;

import java.lang.ref.WeakReference;

public class DisplayLayout extends LinearLayout{

	/**
	 * The weak reference does not keep the reader alive; until `setReadingManager` runs, size
	 * changes reach only the superclass.
	 */
	private WeakReference<ReadingManager> mReaderRef = null;

	public DisplayLayout(Context context) {
		super(context);
	}
	public DisplayLayout(Context context, AttributeSet set){
		super(context, set);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if(mReaderRef != null) {
			final ReadingManager reader = mReaderRef.get();
			if (reader != null) {
				reader.onScreenChanged();
				if(w != oldw) {
					final SyncServer sync = reader.getSyncServer();
					if (sync != null && sync.isActive)
						sync.onOrientationChanged();
				}
			}
		}
	}

	public void setReadingManager(ReadingManager reader) {
		mReaderRef = new WeakReference<ReadingManager>(reader);
	}
}
