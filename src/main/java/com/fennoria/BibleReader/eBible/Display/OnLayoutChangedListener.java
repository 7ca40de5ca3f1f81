package com.fennoria.BibleReader.eBible.Display;

/**
 *	<h1>BibleReader.OnLayoutChangedListener</h1>
 *	@see SectorLayout
 */
public interface OnLayoutChangedListener {
	/**
	 * give information about height of the sector
	 * @param id to select one of multiple layers of sector
	 * @param height of sector_layout
	 */
	void onLayoutChanged(int id, int height);
	/**
	 * true if zoom is locked
	 */
	boolean isZoomLocked();
	/**
	 * disable or enable zoom
	 */
	void lockZoom(int http);
}
