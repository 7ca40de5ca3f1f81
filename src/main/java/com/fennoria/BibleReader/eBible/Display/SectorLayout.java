package com.fennoria.BibleReader.eBible.Display;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 *	<h1>BibleReader..SectorLayout</h1>
 *	SectorLayout informs its listener which layout height currently
 * is shown on screen.
 *
 */
public class SectorLayout extends RelativeLayout {

	private OnLayoutChangedListener layout;
	private int id;

	/** 
	 * number of ids reported on layout; ids after the first
	 * are reported with height 0.
	 */
	private int range = 1;


	/**
	 * destroys the sector
	 */
	public void destroy() {
		this.layout = null;
	}


	/**
	 * standard constructor
	 */
	public SectorLayout(Context context) {
		super(context);
	}


	/**
	 * constructor with XML attributes
	 */
	public SectorLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}


	/**
	 * sets the {@link OnLayoutChangedListener} and read identifier<br>
	 * which is needed when two full sectors are shown on the screen at the same time
	 * @param identifier a number to identify one of multiple layers of sector
	 */
	public void setOnLayoutChangedListener(OnLayoutChangedListener onLayoutChangedListener, int identifier) {
		// A null listener or a negative identifier keeps the previous value.
		if(onLayoutChangedListener != null) {
			this.layout = onLayoutChangedListener;
		}
		if(identifier >= 0) {
			this.id = identifier;
		}
	}
	


	/**
	 * @see range
	 */
	public void setRange(int range) {
		this.range = range;
	}


	/**
	 * standard on layout
	 * new height is published with the listener
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A listener must be set before the first changed layout; unchanged layouts report
		// nothing.
		if(changed){
			layout.onLayoutChanged(id, b - t);
			// E.g. with range 3 and id 2, id 2 gets the height, then ids 3 and 4 get 0.
			if (range > 1) {
				for (int i = 1; i < range; i++)
					layout.onLayoutChanged(id + i, 0);
			}
		}
	}
}
