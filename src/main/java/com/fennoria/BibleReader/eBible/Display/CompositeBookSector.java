/*
 * Builds one paragraph sector as a stack of per-verse child sectors inside a relative layout, each
 * child placed below the previous one through view ids. Children report heights into
 * sectorHeights. When the layout itself reports, the paragraph's verse offsets get fresh vertical
 * positions and the height is passed to the parent listener under this sector's id. A touch-down
 * takes the zoom lock through the parent listener, and scaling, link syncing and action marking
 * fan out to every child. setContent has to run before setOnLayoutChangedListener, because only
 * then do the offsets exist to receive their compose id.
 */
package com.fennoria.BibleReader.eBible.Display;

import android.content.Context;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fennoria.BibleReader.Common.DataType.ParagraphBundle;
import com.fennoria.BibleReader.Common.DataType.VerseBundle;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Server.ActionServer;
import com.fennoria.BibleReader.eBible.Server.SyncObject;

import java.util.ArrayList;

public class CompositeBookSector implements BookSector,
		OnLayoutChangedListener {
	private SectorLayout composite;
	private Context context;
	private ArrayList<SimpleBookSector> sectors;
	private float density;
	/**
	 * One height per child, indexed by child id and sized in setContent.
	 */
	private int[] sectorHeights;
	private ActionServer action;
	private Typeface typeface;
	/**
	 * The paragraph's verse offsets, shared with the list passed to addOffsetsTo; compose and
	 * vertical are written here.
	 */
	private ArrayList<ParagraphBundle.VerseOffset> offsets;
	private int id;
	private OnLayoutChangedListener listener;
	private float prevScale = 1;
	private int paragraphSpace = 0;
	/**
	 * True once this sector took the zoom lock on touch-down; chooses between scaling and dimming
	 * in scaleTouchedContent.
	 */
	private boolean zoomEnable = false;
	/**
	 * Set by setTerminater; makes syncSectorDimensions add bottom padding.
	 */
	private boolean isTerminated = false;

	public CompositeBookSector(Context context, Typeface typeface,
			ActionServer action) {
		this.context = context.getApplicationContext();
		composite = new SectorLayout(this.context);
		composite.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		composite.setOnTouchListener(this);

		sectors = new ArrayList<SimpleBookSector>();

		density = Sys.instance.density();
		paragraphSpace *= density;
		this.action = action;
		this.typeface = typeface;
	}

	@Override
	public void destroy() {
		composite.removeAllViews();
		composite = null;
		action = null;
		context = null;
		typeface = null;
		listener = null;
		for (BookSector sec : sectors)
			sec.destroy();
		sectors.clear();
		sectors = null;
		System.gc();
	}

	@Override
	public float getMaxScaleFactor() {
		// Starts at 0 and min at 1000, so a sector with no children returns those values.
		float max = 0;
		for (SimpleBookSector sc : sectors)
			max = Math.max(max, sc.getMaxScaleFactor());
		return max;
	}

	@Override
	public float getMinScaleFactor() {
		float min = 1000;
		for (SimpleBookSector sc : sectors)
			min = Math.min(min, sc.getMinScaleFactor());
		return min;
	}

	@Override
	public SyncObject getSectorDimensions() {
		// Bottom padding is subtracted because syncSectorDimensions may add it for a terminated
		// sector.
		return new SyncObject(composite.getHeight()
				- composite.getPaddingBottom()
				+ (int) (paragraphSpace * prevScale));
	}

	@Override
	public View getView() {
		return composite;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Sync action
		if (v.equals(composite)) {
			int touchEvent = event.getAction() & MotionEvent.ACTION_MASK;
			if (touchEvent == MotionEvent.ACTION_DOWN) {
				// The lock check and acquisition run under this object's monitor.
				synchronized (this) {
					if (!listener.isZoomLocked()) {
						zoomEnable = true;
						// The parent receives this sector's id as its syncPadding argument.
						listener.lockZoom(id);
					}
				}
			}

		}
		return false;
	}

	public void setContent(ParagraphBundle paragraph) {
		SimpleBookSector sc = null;
		int id = 0;
		for (VerseBundle vBundle : paragraph.paragraph) {
			sc = new SimpleBookSector(context, typeface, action,
					vBundle.rightAlignment);
			vBundle.trimReturns();
			sc.setContent(vBundle);
			sc.setOnLayoutChangedListener(this, id);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The first child sits at the top and each later one goes below the previous: three
			// verses get ids 1000, 1001 and 1002.
			if (id != 0)
				params.addRule(RelativeLayout.BELOW, id - 1 + 1000);
			View view = sc.getView();
			view.setId(id + 1000);
			composite.addView(view, params);

			sc.setSync(this);
			sectors.add(sc);
			++id;
		}
		sectorHeights = new int[sectors.size()];
		// Only the last child receives the default padding.
		if (sc != null)
			sc.setDefaultPadding(paragraphSpace);
		// Registering with an id equal to the child count lets onLayoutChanged tell the layout
		// apart from its children.
		composite.setOnLayoutChangedListener(this, id);
		offsets = paragraph.offsets;
	}

	public void addOffsetsTo(ArrayList<ParagraphBundle.VerseOffset> list) {
		list.addAll(offsets);
	}

	@Override
	public void setOnLayoutChangedListener(OnLayoutChangedListener listener,
			int id) {
		// A null listener or a negative id keeps the current value, but the loop below writes the
		// parameter id into compose as passed.
		if (listener != null) // Set window listener
			this.listener = listener;
		if (id >= 0) // Set component ID
			this.id = id;
		// Set reference ID to verse offsets
		if (offsets != null)
			for (ParagraphBundle.VerseOffset vo : offsets)
				vo.compose = id;
	}

	@Override
	public void onLayoutChanged(int viewId, int height) {
		int size = sectors.size();
		// Ids above the child count are logged and ignored.
		if (viewId > size) {
			Cat.e("eBible", "invalid call: id=" + id + ",subId=" + viewId
					+ ",size=" + sectors.size());
			return;
		}
		if (viewId == size) {
			// viewId equal to the sector count denotes the composite layout itself
			refreshVerseVertical();
			listener.onLayoutChanged(id, height);
		} else
			sectorHeights[viewId] = height;
	}

	private void refreshVerseVertical() {
		int[] sectorTops = new int[sectorHeights.length];
		sectorTops[0] = 0;
		// Example: heights [40, 60] give tops [0, 40]; a verse in child 1 whose line top is 12
		// gets vertical 52.
		for (int i = 1; i < sectorHeights.length; i++) {
			sectorTops[i] = sectorTops[i - 1] + sectorHeights[i - 1];
		}

		for (ParagraphBundle.VerseOffset vo : offsets) {
			try {
				vo.vertical = sectors.get(vo.sector).getLineTopFromContentOffset(
						vo.offset)
						+ sectorTops[vo.sector];
			} catch (ArrayIndexOutOfBoundsException e) {
				Cat.v("CompositeBookSector", "vo.sector=" + vo.sector
						+ ",vo.offset=" + vo.offset);
			}
		}
	}

	@Override
	public void setSync(BookSector sc) {
	}

	@Override
	public void lockZoom(int syncPadding) {
	}

	@Override
	public boolean isZoomLocked() {
		return true;
	}

	@Override
	public void scaleTouchedContent(float scale) {
		// A touched zoom dims the sectors that are not zoom-enabled; syncSectorDimensions clears
		// the tint.
		if (zoomEnable)
			mScaleContent(scale);
		else
			composite.setBackgroundColor(0x55000000);
	}

	/*
	 * Scale all content when the book is raw scrolling window specified by
	 * touch.
	 */
	@Override
	public void scaleContent(float factor) {
		zoomEnable = false;
		mScaleContent(factor);
	}

	private void mScaleContent(float factor) {
		for (SimpleBookSector sc : sectors)
			sc.scaleContent(factor);
	}

	@Override
	public void syncSectorDimensions(SyncObject dimensions) {
		composite.setBackgroundColor(0x00FFFFFF);
		if (isTerminated) {
			// Under BookLayout the grandparent is the scroll view, whose height is the visible
			// area.
			View b = (View) composite.getParent().getParent();
			int pd = 0;
			if (b != null) {
				int margin = 0;
				if (offsets != null && !offsets.isEmpty()) {
					int max = sectorHeights.length;
					int bottom = 0;
					for (int h : sectorHeights)
						bottom += h;
					// margin is the space below the start of the last verse: total child height
					// minus that verse's vertical.
					margin = max > 0 ? (bottom
							- offsets.get(offsets.size() - 1).vertical) : 0;
					margin = margin <= 0 ? 0 : margin;
				}
				int height = b.getHeight();
				// With height 800 and margin 150, pd is 650, so the last verse can reach the top;
				// with margin 500, 1000 exceeds 800 and pd is 400.
				pd = margin * 2 > height ? height / 2 : (height - margin);
			}
			composite.setPadding(0, 0, 0, pd);
		}
		if (dimensions == null)
			return;
	}

	@Override
	public boolean isZoomEnabled() {
		return zoomEnable;
	}

	@Override
	public void disableZoom() {
		zoomEnable = false;
	}

	@Override
	public void executeSync(BookSector touchedSector, String link) {
		for (SimpleBookSector sc : sectors) {
			// Forwards the link to every child except the touched one; a null touched sector sends
			// it to all.
			if (touchedSector == null || !touchedSector.equals(sc))
				sc.executeSync(this, link);
		}
	}

	@Override
	public void markActions(boolean sync) {
		for (SimpleBookSector sc : sectors)
			sc.markActions(sync);
	}

	@Override
	public void setTerminater() {
		isTerminated = true;
	}
}
