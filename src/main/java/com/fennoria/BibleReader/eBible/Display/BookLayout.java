/*
 * Hosts a vertical stack of sector views inside a scroll view and keeps it in step with other
 * layouts through a shared sync server. Each added sector gets an index that doubles as its id for
 * height reports, and the layout keeps one height per index plus the lowest and highest scale
 * factors seen. The server drives zoom through onPreZoomRequest and then onPostZoomRequest, drives
 * scrolling and flinging, and reads dimensions or verse positions. Scroll changes go back to it
 * under this layout's id. When sectors above the server's fixed sector change height, the summed
 * change is scrolled away so the fixed content stays in view.
 */
package com.fennoria.BibleReader.eBible.Display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fennoria.BibleReader.Common.DataType.ParagraphBundle;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.eBible.Server.SyncObject;
import com.fennoria.BibleReader.eBible.Server.SyncServer;

import java.util.ArrayList;

public class BookLayout extends ScrollView implements SyncServer.SyncClient,
		OnLayoutChangedListener {
	/**
	 * Each entry's compose selects a sector index and vertical is the offset inside that sector;
	 * verse numbers start at 1.
	 */
	public ArrayList<ParagraphBundle.VerseOffset> verseOffsets = new ArrayList<ParagraphBundle.VerseOffset>();

	private ArrayList<BookSector> book;
	/**
	 * Same indices as book; holds the last reported height so onLayoutChanged can compute a
	 * difference and verse positions can sum sector tops.
	 */
	private ArrayList<Integer> secHeights;
	private LinearLayout bookContent;
	/**
	 * The starting values are replaced by the first addSector; with no sectors the getters return
	 * 1000 and 0.
	 */
	private float minScaleFactor = 1000;
	private float maxScaleFactor = 0;
	private int layoutId;
	private Context context;
	private SyncServer server = null;

	/**
	 * Highest verse number, computed lazily; -1 means not yet known.
	 */
	private int totalverse4para = -1;
	/**
	 * Summed height change of sectors above the server's fixed sector, waiting to be applied as
	 * one scroll.
	 */
	private int shift;

	public BookLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSmoothScrollingEnabled(true);
		setVerticalFadingEdgeEnabled(false);
		create(context);
	}

	/**
	 * Leaves the lists and content view null, so create must run again (as reset does) before any
	 * other call.
	 */
	public void destroy() {
		scrollTo(0, 0);
		removeView(bookContent);
		bookContent.removeAllViews();
		verseOffsets = null;
		bookContent = null;
		server = null;
		book.clear();
		book = null;
		secHeights.clear();
		secHeights = null;
	}

	public void reset() {
		Context con = context;
		destroy();
		totalverse4para = -1;
		minScaleFactor = 1000;
		maxScaleFactor = 0;
		verseOffsets = new ArrayList<ParagraphBundle.VerseOffset>();
		create(con);
	}

	public void create(Context context) {
		this.context = context;
		book = new ArrayList<BookSector>();
		secHeights = new ArrayList<Integer>();

		bookContent = new LinearLayout(context);
		bookContent.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		bookContent.setOrientation(LinearLayout.VERTICAL);
		addView(bookContent);
	}

	@Override
	public void onLayoutChanged(int secId, int height) {
		// Example: sector 2 grows from 300 to 340, giving diff 40.
		int diff = height - secHeights.get(secId);
		secHeights.set(secId, height);
		if (server == null)
			return;
		// With fixedSector 3, changes from sectors 0 to 2 are summed, and the report from sector 2
		// scrolls by the total so sector 3 keeps its place on screen.
		if (secId < server.fixedSector)
			shift += diff;
		if (secId == server.fixedSector - 1)
			scrollBy(0, shift);
		// Cleared after the last sector reports, so the next layout pass starts from zero.
		if (secId == secHeights.size() - 1)
			shift = 0;
	}

	@Override
	public void setSyncServer(SyncServer sync, int id) {
		server = sync;
		layoutId = id;
	}

	public void addSector(BookSector sc) {
		book.add(sc);
		View sectorView = sc.getView();
		// A sector without a view still takes an index, with height 0, so ids stay aligned with
		// book and secHeights.
		secHeights
				.add(sectorView == null ? 0 : sectorView.getHeight());
		if (sectorView != null)
			bookContent.addView(sectorView);
		minScaleFactor = Math.min(minScaleFactor, sc.getMinScaleFactor());
		maxScaleFactor = Math.max(maxScaleFactor, sc.getMaxScaleFactor());
		sc.setOnLayoutChangedListener(this, book.size() - 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public void lockZoom(int syncPadding) {
		if (server == null)
			return;
		server.setMasterId(layoutId);
		server.zoomTouchLocked = true;
		server.initAlignment(syncPadding);
		Cat.v("Touch event", "BookLayout locked by:" + layoutId);
	}

	@Override
	public boolean isZoomLocked() {
		if (server == null)
			return false;
		return server.zoomTouchLocked;
	}

	@Override
	public int getBookSize() {
		return book.size();
	}

	@Override
	public void onPostZoomRequest(SyncObject[] sectorDimensions) {
		shift = 0;
		try {
			// Handles the smaller of the two counts; with 5 sectors and 3 dimensions, sectors 0 to
			// 2 are updated, and with null dimensions every sector receives null.
			int size = (sectorDimensions == null || book.size() <= sectorDimensions.length) ? book
					.size() : sectorDimensions.length;
			for (int i = size - 1; i >= 0; i--) {
				SyncObject dim = (sectorDimensions == null) ? null
						: sectorDimensions[i];
				book.get(i).syncSectorDimensions(dim);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			Cat.e("BookLayout", "onPostZoomRequest array out of bounds");
		}

	}

	/**
	 * 
	 * @param scale
	 * @param touched
	 * @return true for touched=false, OR starting vertical border found. false
	 *         for BaseScrollBy to prohibit further scale.
	 */
	@Override
	public boolean onPreZoomRequest(float scale, boolean touched) {
		if (!touched)
			shift = 0;
		boolean ret = true;
		int index = 0, top = 0;

		for (BookSector sector : book) {
			if (touched) {
				// top is the running bottom edge of the current sector, including its own height.
				top += secHeights.get(index++);
				if (sector.isZoomEnabled()
						&& (top - getScrollY() < 30)) {
					// Example: scrollY 500 and top 485 give -15, so the local shift is 500 - 485 +
					// 30 = 45 and the view scrolls to 460, leaving the sector's bottom 25 px below
					// the top edge.
					if (top - getScrollY() < 20){
						int shift = top < 30 ? top : getScrollY() - top + 30;
						if (server != null)
							server.fixedOffset += shift;
						scrollTo(0, top - 25);
					}
					ret = false;
				} else
					sector.scaleTouchedContent(scale);

			} else
				sector.scaleContent(scale);
		}
		return ret;
	}

	@Override
	public SyncObject[] onMeasureDimensions() {
		// Verse positions take precedence; without offsets, one dimension is returned per sector.
		SyncObject[] o = refreshVersePosition();
		if (o != null)
			return o;
		o = new SyncObject[book.size()];
		int ix = 0;
		for (BookSector sector : book) {
			o[ix++] = sector.getSectorDimensions();
		}
		return o;
	}

	@Override
	public void onRequestScrollTo(int syncOffset) {
		smoothScrollTo(0, syncOffset);
	}

	@Override
	public void onRequestScrollBy(int offset) {
		smoothScrollBy(0, offset);
	}

	@Override
	public float getMaxScaleFactor() {
		return maxScaleFactor;
	}

	@Override
	public float getMinScaleFactor() {
		return minScaleFactor;
	}

	@Override
	public int getScrollPostion() {
		return getScrollY();
	}

	@Override
	public void onFlingRequest(int velocityY) {
		fling(velocityY * 2);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (server != null)
			server.onScrollChanged(layoutId, t);
	}

	@Override
	public void disableZoom() {
		for (BookSector sec : book)
			sec.disableZoom();
	}

	@Override
	public int getTotalVerseNumber() {
		// Without verse offsets, each sector counts as one verse.
		if (verseOffsets == null || verseOffsets.size() == 0)
			return book.size();
		if (totalverse4para < 0) {
			for (ParagraphBundle.VerseOffset vo : verseOffsets)
				if (vo.verse > totalverse4para)
					totalverse4para = vo.verse;
		}
		return totalverse4para;
	}

	public SyncObject[] refreshVersePosition() {
		if (verseOffsets == null || verseOffsets.size() == 0)
			return null;
		// Prefix sums of heights: [100, 250, 80] gives tops [0, 100, 350].
		int[] sectorTops = new int[secHeights.size()];
		if (totalverse4para < 0)
			for (ParagraphBundle.VerseOffset vo : verseOffsets)
				if (vo.verse > totalverse4para)
					totalverse4para = vo.verse;
		SyncObject[] verseOffsetCache = new SyncObject[totalverse4para];

		sectorTops[0] = 0;
		for (int i = 1; i < sectorTops.length; i++) {
			sectorTops[i] = sectorTops[i - 1] + secHeights.get(i - 1);
		}

		for (ParagraphBundle.VerseOffset vo : verseOffsets) {
			// Verse v goes to slot v-1 at its sector's top plus its offset within that sector.
			verseOffsetCache[vo.verse - 1] = new SyncObject(sectorTops[vo.compose]
					+ vo.vertical);
		}
		if (verseOffsetCache[0] == null)
			verseOffsetCache[0] = new SyncObject(0);
		// Missing verses reuse the previous verse's object, so they share its position.
		for (int i = 1; i < verseOffsetCache.length; i++)
			if (verseOffsetCache[i] == null)
				verseOffsetCache[i] = verseOffsetCache[i - 1];

		return verseOffsetCache;
	}

	@Override
	public void markActions(boolean sync) {
		for (BookSector sec : book)
			sec.markActions(sync);
	}
}
