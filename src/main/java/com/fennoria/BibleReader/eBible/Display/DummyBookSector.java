package com.fennoria.BibleReader.eBible.Display;

import android.view.MotionEvent;
import android.view.View;

import com.fennoria.BibleReader.eBible.Server.SyncObject;

public class DummyBookSector implements BookSector {

	private  SimpleBookSector mSimpleBookSector;

	@Override
	public void destroy() {
	}

	@Override
	public void syncSectorDimensions(SyncObject dim) {
		// Nothing happens until `setDummyMaster` has set a master, and only the height field of
		// the synced object is forwarded.
		if (mSimpleBookSector != null)
			mSimpleBookSector.preSyncSectorDimensions(dim.h);
	}

	@Override
	public SyncObject getSectorDimensions() {
		// Each call returns a new SyncObject built with 0.
		SyncObject dim = new SyncObject(0);
		return dim;
	}


	@Override
	public View getView() {
		return null;
	}


	@Override
	public void executeSync(BookSector origin, String query) {
		return;
	}


	@Override
	public boolean isZoomEnabled() {
		return false;
	}


	@Override
	public float getMaxScaleFactor() {
		// The maximum of 0 sits below the minimum of 9999, so no scale lies between these bounds.
		return 0f;
	}


	@Override
	public float getMinScaleFactor() {
		return 9999f;
	}

	@Override
	public void scaleContent(float scale) {
	}

	@Override
	public void scaleTouchedContent(float scale) {
	}

	@Override
	public void disableZoom() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		return false;
	}

	@Override
	public void setOnLayoutChangedListener(OnLayoutChangedListener layout, int id) {
	}

	@Override
	public void setTerminater() {
	}

	@Override
	public void setSync(BookSector sync) {
	}

	@Override
	public void markActions(boolean set) {
	}

	public void setDummyMaster(SimpleBookSector master) {
		mSimpleBookSector = master;
	}
}
