package com.fennoria.BibleReader.eBible.Display;

import android.view.View;

import com.fennoria.BibleReader.eBible.Server.SyncObject;

/**
 * One unit of content inside a BookLayout. It is sized and scaled as a whole and is told about
 * zoom and sync events.
 */
public interface BookSector extends View.OnTouchListener {
	public float getMaxScaleFactor();
	public float getMinScaleFactor();
	/**
	 * 
	 * @return sector left-over each time after scaling
	 */
	public SyncObject getSectorDimensions();
	public void scaleContent(float factor);
	
	public View getView();
	
	public void setSync(BookSector sc);
	public boolean isZoomEnabled();
	
	public void scaleTouchedContent(float scale);
	/**
	 * id identifies this sector in the listener's onLayoutChanged calls; BookLayout passes the
	 * sector's index.
	 */
	public void setOnLayoutChangedListener(
			OnLayoutChangedListener onLayoutChangedListener, int id);
	/**
	 * Called for postzoomrequest
	 * @param dimensions
	 */
	public void syncSectorDimensions(SyncObject dimensions);
	public void disableZoom();
	public void executeSync(BookSector mBookSector, String sync);
	/**
	 * Make link action indicators. e.g. background color, etc.
	 * @param sync true for synced
	 */
	public void markActions(boolean sync);
	/**
	 * Set a flag to have sector terminate at proper time
	 */
	public void setTerminater();
	
	public void destroy();
}
