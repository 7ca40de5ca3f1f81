package com.fennoria.BibleReader.eBible.Server;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.R;

import java.util.ArrayList;

public class SyncServer implements View.OnTouchListener {
	
	private final int DEFAULT_MASTER_ID = -1;
	private final int BOTH_LAYOUTS_ID = 1000;
	// Interface for the clients to implement
	public interface SyncClient {
		void setSyncServer(SyncServer svr, int ID);
		// This method is called when the client received a zoom request
		boolean onPreZoomRequest(float scaleFactor, boolean animateOnly);
		// This method is called after zoom request has been approved by all syncClients.
		void onPostZoomRequest(SyncObject[] SyncObjs);
		// This method is called when the client received scroll request.
		void onRequestScrollBy(int lastDelta);
		// This method is called when the client received scroll request.
		void onRequestScrollTo(int y);
		// This method is called when the client received fling request. 
		void onFlingRequest(int speedY);
		
		// This method returns the pixel dimensions for current verse of this sync client.
		SyncObject[] onMeasureDimensions();
		
		//Get Factors
		float getMinScaleFactor();
		float getMaxScaleFactor();
		// Get the current scrolled point of the client
		int getScrollPostion();
		void disableZoom();
		
		int getBookSize();
		// Mark Actions Requests
		void markActions(boolean flat);
		
		int getTotalVerseNumber();
	};
	
	public enum SyncType {
		VERSE_VIEW,
		PARAGRAPH_VIEW,
	}
	
	public int fixedOffset;
	public int fixedSector;

	private SyncObject[] mSyncDim;
	private ArrayList<SyncClient> mSyncGroup;
	
	// View used to post the alignment requests
	private View mLayout;
	// TextView for displaying fast go progress
	private TextView mFastGoView;

	private float minScaleFactor = 1000.0f;
	private float maxScaleFactor = 0.0f;	
	
	private float xFactor = 1f;
	private int[] ypos;			// Store the last scrolled positions of all sync clients.
	private int scrolledY;		// Store the last scrolled position of the sync server.
	private int maxVerseNumber;	// Store the maximum verse number among all clients
	
	private ScrollMonitor mScrollMon = null;
	private int prevScrollDelta = 0;

	private SyncType syncType;
	private Handler mHandler = new Handler();
	
	public boolean zoomTouchLocked = false;
	public boolean scrollMonInUse = false;
	public boolean isActive = false;
	
	// Index of the primary SyncClient in the SyncGroup is associated
	private int scrollMasterId = -1;
	
	// Index of the primary SyncClient to initiate the scrolling action
	private int pendingMasterId = -1;	// -1 means no one is starting
	
	// Initialize the SyncServer with its controlling UILayout.
	public SyncServer(View layout) {
		mSyncGroup = new ArrayList<SyncClient>();
		mLayout = layout;
	}
	
	// Call this method when this SyncServer is activated for synchronization whenever the clients are ready.
	public void active(SyncType type, int autoAlignment) {
		scrolledY = prevScrollDelta = fixedOffset = fixedSector = 0;
		scrollMonInUse = zoomTouchLocked = false;
		
		// Attach this SyncServer class to all sync clients
		int id = 0;
		// IDs are indices into mSyncGroup; clients registered after this call get no ID and ypos
		// does not cover them.
		for (SyncClient clnt : mSyncGroup) {
			clnt.setSyncServer(this, id);
			id++;
		}
		syncType = type;
		// Choose the scroll master according to the view type
		if (syncType == SyncType.PARAGRAPH_VIEW) {
			scrollMasterId = 0;
			ypos = new int[mSyncGroup.size()];
		} else {
			scrollMasterId = -1;
			doMeasurement();
		}
		
		// Collects scale bounds and re-applies the current factor to all clients.
		requestZoom(1.0f, false);
		
		if (autoAlignment > 0)	delayAlignment(autoAlignment, BOTH_LAYOUTS_ID);
		else		delayAlignment(false, BOTH_LAYOUTS_ID);
		
		isActive = true;		// Means any subsequent action should take it account
	}
	
	public void setMasterId(int masterId) {
		// Ignored in verse view, where all clients scroll together.
		if (syncType == SyncType.PARAGRAPH_VIEW)
			scrollMasterId = masterId;
	}
	// Register another SyncClient with this SyncServer
	// This SyncServer will keep a list of all the clients for
	// synchronization purposes
	public void registerClient(SyncClient client) {
		mSyncGroup.add(client);
	}
		
	public int release() {
		return deregisterAllClients();
	}
	public synchronized int deregisterAllClients() {
		// Remove all sync clients from this SyncServer
		isActive = false;
		int size = mSyncGroup.size();
		mSyncGroup.clear();
		mSyncDim = null;
		return size;
	}

	// This method is called by the sync clients in order to
	// indicate their current scrolled position changed.
	// The parameter 'masterId' represents the ID that
	// is assigned to the SyncClient when it is added to mSyncGroup
	public synchronized void onScrollChanged(int masterId, int y) {
		if (syncType == SyncType.VERSE_VIEW)	{
			scrolledY = y;		// Note: Suppose this is only called when alignment requested.
		}
		else {
			ypos[masterId] = y;
			if (masterId == scrollMasterId)		scrolledY = y;
		}
		// Only one monitor runs at a time; a pending master request is dropped while one is
		// active.
		if (scrollMonInUse) {
			pendingMasterId = -1;
			return;
		}
		// Verse view starts a monitor on any scroll change; with no pending master it polls client
		// 0 instead of ypos.
		if (pendingMasterId == BOTH_LAYOUTS_ID || pendingMasterId == masterId
				|| syncType == SyncType.VERSE_VIEW) {
			scrollMonInUse = true;
			mScrollMon = new ScrollMonitor();
			mScrollMon.executeTask(pendingMasterId);		// The master will be notified
			
		} 
		pendingMasterId = -1;
	}
	public void onOrientationChanged() {
		// Older platforms get a longer delay before realigning after rotation.
		delayAlignment(Sys.d.reader.verse, 
				Build.VERSION.SDK_INT > 16 ? 100:1000);
	}

	// This method is called when the sync server received a fling request from one of the client.
	// Note that the server should distribute this request to all of its clients
	public synchronized void requestFling() {
		if (!isActive)	return;
		// Moves of 2 px or less do not start a fling; speed is ten times the last delta, e.g. 15
		// gives 150.
		if (Math.abs(prevScrollDelta) <= 2)			
			return;
		if (syncType == SyncType.PARAGRAPH_VIEW)
			mSyncGroup.get(scrollMasterId).onFlingRequest(prevScrollDelta*10);
		else
			for (SyncClient layout : mSyncGroup)
				layout.onFlingRequest(prevScrollDelta*10);
		if (pendingMasterId < 0)
			pendingMasterId = scrollMasterId;
	}
	
	// This method is called when the sync server received a scroll request from one of the client.
	// Note that the server should distribute this request to all of its clients
	public synchronized void requestScroll(int y) {
		if (!isActive)	return;
		if (syncType == SyncType.VERSE_VIEW) {
			// All in one view or combined view
			int newY = scrolledY + y;
			for (SyncClient layout : mSyncGroup) {
				// Every client moves to the same absolute position, so a verse view stays aligned
				// without a monitor.
				layout.onRequestScrollTo(newY);
			}
		}
		else {
			// x=0 is assumed...
			try {
				
				// A monitor watching a different master is cancelled so the new master's scroll is
				// tracked.
				if (mScrollMon != null && mScrollMon.masterId != scrollMasterId) {
					scrollMonInUse = false;
					mScrollMon.cancel(true);
				}
				scrolledY = ypos[scrollMasterId];	// Current scrolled position
				// Only the master view scrolls here
				mSyncGroup.get(scrollMasterId).onRequestScrollTo(scrolledY + y);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				Cat.e("eBible", "Index out of bound again! with scrollMasterId:"
								+scrollMasterId+" and size:"+ypos.length);
				throw new ArrayIndexOutOfBoundsException();
			}
		}
		this.prevScrollDelta = y;
		// Keeps an earlier pending master, so the first scroller in a gesture stays the one
		// aligned to.
		if (pendingMasterId < 0)
			pendingMasterId = scrollMasterId;
	}

	// Initialize
	// Search for the sector that the first element of the first sync client
	// belong to (usually, it is verse 1).
	public synchronized void initAlignment() {
		// This is required for verse view only. Should not be called for the paragraph view case
		if(syncType == SyncType.PARAGRAPH_VIEW)	return;
		
		fixedSector = 0;
		// Finds the sector containing client 0's scroll point, e.g. heights 100, 200, 150 and
		// position 250 give sector 1; a position past the total leaves sector 0.
		int currentScrolledY = mSyncGroup.get(0).getScrollPostion();
		int totalY = 0;
		for (int i=0; i<mSyncDim.length; i++) {
			if (currentScrolledY >= totalY &&
					currentScrolledY < totalY + mSyncDim[i].h) {
				fixedSector = i;
				fixedOffset = 0;
				break;
			}
			totalY += mSyncDim[i].h;
		}
	}
	
	// Force an alignment starting at the given sector.
	// The given sector will be aligned at the top of the view after zooming.
	public synchronized void initAlignment(int i) {
		int prevHeight = 0;
		// Stored before the isActive check, so the sector is kept even while inactive.
		fixedSector = i;
		if (!isActive) return;		// This is just for safe usage while zooming
		if(syncType == SyncType.PARAGRAPH_VIEW) {
			SyncObject[] ps = mSyncGroup.get(scrollMasterId).onMeasureDimensions();
			if (ps.length <= i || ps[i] == null) {
				fixedOffset = 0;
			} else {
				prevHeight = ps[i].h;
				// In paragraph view h holds the verse's top position, so the offset is measured
				// from it.
				fixedOffset = mSyncGroup.get(scrollMasterId).getScrollPostion() - prevHeight;
			}
			return;
		}
		try {
			for (int j=0; j<i; j++) {
				prevHeight += mSyncDim[j].h;
				
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Stop summing at the end of the measured sectors
		}
		// Offset from the top of sector i, e.g. heights 100, 200, i = 2, position 350 give 50; a
		// short mSyncDim stops the sum at its end.
		prevHeight = mSyncGroup.get(0).getScrollPostion() - prevHeight;
		fixedOffset = prevHeight;
	}
	
	// Request all sync clients within the sync group to redraw with a new scale factor.	
	public synchronized void requestZoom(float scaleFactor, boolean animateOnly) {
		boolean accepted = true;
		// Get Min/Max Scale Factor for ALL sync clients
		if (minScaleFactor > maxScaleFactor) {
			for (SyncClient clnt : mSyncGroup) {
				minScaleFactor = Math.min(minScaleFactor, clnt.getMinScaleFactor());
				maxScaleFactor = Math.max(maxScaleFactor, clnt.getMaxScaleFactor());
			}
		}
		
		float newXFactor = xFactor * scaleFactor;
		// Clamp the new factor only when the scale actually changes
		if (scaleFactor != 1.0f) {	
			if (newXFactor < minScaleFactor) newXFactor = minScaleFactor;
			if (newXFactor > maxScaleFactor) newXFactor = maxScaleFactor;
		}	
		
		for (SyncClient layout : mSyncGroup) {
			// The non-short-circuit &= still sends the request to every client after one refuses,
			// so each client gets its onPreZoomRequest.
			accepted &= layout.onPreZoomRequest(newXFactor, animateOnly);
		}
		
		//onPreZoomRequest() in this code is a kind of promise. 
		//onPostZoomRequest() in this code is an actual execution
		//so that after onPreZoomRequest(), if animateOnly is false then we must onPostZoomRequest(). 
			
		if (accepted) {
			// The stored factor changes only when every client accepted; a refusal keeps the old
			// factor.
			xFactor = newXFactor;
			LogCenter.updateZoom(xFactor);
		}
	}
	
	public void setScaleFactor(float XFactor) {
		xFactor = XFactor;
	}
	
	public float getScaleFactor() {
		return xFactor;
	}
	
	// disable the zoom ability for all sync clients
	public void requestResetZoomEnable() {
		for (SyncClient layout : mSyncGroup) {
			layout.disableZoom();
		}
	}

	// Request the dimensions for all verses from all client.
	public synchronized void doMeasurement() {
		SyncObject[][] so = new SyncObject[mSyncGroup.size()][];
		if (so.length == 0)
			return;
		// Only the sectors every client measured are kept: the shortest client's count wins,
		// capped at 9999.
		int max = 9999;
		for (int i=0; i<so.length; i++) {
			so[i] = mSyncGroup.get(i).onMeasureDimensions();
			if (so[i].length < max)
				max = so[i].length;
		}
		
		mSyncDim = new SyncObject[max];
			
		// Walks sectors from last to first so that mSyncDim[i+1+k] is already merged when sector i
		// deducts the heights of its extra sectors; ascending order would read unfilled entries.
		for (int i=max-1; i>=0; i--) {
			for (int j=0; j<so.length; j++) {
				for (int k=0; k<so[j][i].numExtra; k++) {
					// An extra sector past the shared count contributes 0 to the deduction.
					int extra = (i+1+k)<max? mSyncDim[i+1+k].h:0;
					so[j][i].deduce(extra);
				}
				// The first client's object seeds the sector and each later client is merged into
				// it with compareWith.
				if (j == 0) {
					mSyncDim[i] = so[j][i];
				} else {
					mSyncDim[i] = mSyncDim[i].compareWith(so[j][i]);
				}
			}
		}
	}

	public void delayAlignment(int verse, long duration) {
		Runnable alignment = new Runnable() {
			@Override
			public	void run() {
				postRequestAlignment(verse);
			}
		};
		// Waits the delay, then queues the alignment on the layout's UI thread.
		mHandler.postDelayed(alignment, duration);
	}
	public void delayAlignment(boolean adjust, long duration) {
		Runnable alignment = new Runnable() {
			@Override
			public	void run() {
				postRequestAlignment(adjust); 
			}
		};
		mHandler.postDelayed(alignment, duration);
	}
	private void postRequestAlignment(int verse) {
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				requestAlignment(true, verse);
			}
		});
	}
	private void postRequestAlignment(boolean adjust) {
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				requestAlignment(adjust);
			}
		});
	}
	// This method tries to realign the child views according to the same verse point in all sync clients.
	public synchronized void requestAlignment(boolean adjust) {
		requestAlignment(adjust, 0); 
	}
	
	public synchronized void requestAlignment(boolean adjust, int verse) {
		doMeasurement();
		if(syncType == SyncType.PARAGRAPH_VIEW) {
			paragraphViewAlignment();
			// Only do the PARAGRAPH_VIEW scrolling when the scrolling is necessary.
			if (verse > 0) requestScrollToVerse(verse);
		}
		else {
			// verseViewAlignment's delayed scroll reads fixedSector when it runs 500 ms later, so
			// the fixedSector set below is the one it scrolls to.
			verseViewAlignment(adjust, verse);
			if (verse > 0) {
				fixedSector = verse - 1;
			}
		}
	}
	
	// Alignment for paragraph_view case
	private void paragraphViewAlignment() {
		if (!scrollMonInUse) {
			scrollMonInUse = true;
			ScrollMonitor mon = new ScrollMonitor();
			mon.executeTask(scrollMasterId);
		}
		if (mSyncGroup.size() > 0)
			for (SyncClient layout : mSyncGroup)
				layout.onPostZoomRequest(null);
	}
	
	// Alignment for verse_view case
	private void verseViewAlignment(boolean adjust, int verse) {
		if (mSyncGroup.size() > 0)
			for (SyncClient layout : mSyncGroup)
				layout.onPostZoomRequest(mSyncDim);

		if (adjust)
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					synchronized (mSyncDim) {
						int newY = 0;
						for (int i=0; i<mSyncDim.length; i++) {
							// Sums heights of sectors above fixedSector, e.g. heights 100, 200,
							// 150 and fixedSector 2 give 300; requestScroll is relative, so
							// scrolledY is subtracted.
							if (i < fixedSector) newY += mSyncDim[i].h;
						}
						requestScroll(newY - scrolledY);
					}
				} catch (NullPointerException e) {
					// release() nulls mSyncDim, so a null here means the group was cleared while
					// this was pending.
					if (mSyncDim == null) {
						// The server was released meanwhile
						return;
					} else {
						e.printStackTrace();
						throw new NullPointerException();	
					}
					
				}
			}
			
		}, 500);
	}
	
	// Scroll all sync clients to the start of the given verse
	public synchronized void requestScrollToVerse(int verse) {
		if (!isActive)		return;
		
		if(syncType == SyncType.PARAGRAPH_VIEW) {
			pendingMasterId = BOTH_LAYOUTS_ID;
			for (SyncClient layout : mSyncGroup) {
				SyncObject[] ps = layout.onMeasureDimensions(); 
				// Verse numbers are one-based; a verse past a client's measured count leaves that
				// client where it is.
				if (verse <= ps.length) layout.onRequestScrollTo(ps[verse-1].h);
			}
		} else {
			int newY = 0;
			for (int i=0;i<(verse-1); i++) {
				// Verses past the measured sectors add nothing.
				if (i == mSyncDim.length)	break;		// prevent out of bound exception
				newY += mSyncDim[i].h;
			}
			for (SyncClient layout : mSyncGroup)
				layout.onRequestScrollTo(newY);
		}
	}
	
	// The Scroll Auto Monitor Class is intended to capture the current scrolled point after the scroller
	// stops.
	private class ScrollMonitor extends AsyncTask<Integer, Boolean, Boolean> {
		public int masterId;		// masterId
		private int masterScrolledY;	// Master Scrolled Y
		public int mid;
		public boolean doneJob = false;
		
		public AsyncTask<Integer, Boolean, Boolean> executeTask(Integer ... params) {
			// From API 11 the thread pool is used so a monitor does not queue behind other
			// AsyncTasks on the serial executor.
			if (Build.VERSION.SDK_INT < 11) {
				return super.execute(params);
			}
			return super.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		}
		
		@Override
		protected Boolean doInBackground(Integer... ID) {
			Cat.d("SyncServer", "ScrollMoniter is activated");
			
			masterId = ID[0];
			if (masterId == BOTH_LAYOUTS_ID) mid = scrollMasterId;
			else mid = masterId;

			if (!isActive) return false;
			
			if (mid < 0) {	// Scrolling is activated to initialize the view.
				int prevy = -1;
				int y = -1;
				// Polls client 0 every 200 ms until two consecutive readings match, i.e. scrolling
				// has stopped.
				while (true) {
					try {
						Thread.sleep(200);
						if (!isActive)		break;
						y = mSyncGroup.get(0).getScrollPostion();
						if (prevy == y)		break;
						prevy = y;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			} else {
				int[] prevypos = new int[ypos.length];
				while (true) {
					try {
						Thread.sleep(300);
						
						// Scans from the last client down and records only the first changed
						// position; the loop ends only after a full 300 ms interval in which no
						// client position changed.
						int i = prevypos.length - 1;
						for (; i>=0; i--)	{
							if (prevypos[i] != ypos[i]) {
								prevypos[i] = ypos[i];
								break;
							}
						}
						if (i == -1) {
							masterScrolledY = scrolledY;
							break;
						}
					} catch (InterruptedException e) {
						// Stop monitoring when interrupted
						break;
					}
				}
			}
			doneJob = true;
			return true;
		}
		
		@Override
		protected synchronized void onPostExecute(Boolean result) {
			Cat.d("SyncServer", "ScrollMonitor done with scrolledY="+masterScrolledY);
			synchronized (mSyncGroup) {
				if (!isActive)	return;
				if (syncType == SyncType.PARAGRAPH_VIEW) {
					if (result) {
						SyncObject[] ps = mSyncGroup.get(mid).onMeasureDimensions(); 
						int i = 0;
						while (i < ps.length && (ps[i] == null || ps[i].h < masterScrolledY))	i++;
						int j = i;
						while (j < ps.length-1 && ps[j+1].h == ps[i].h)	j++;
						if (i >= ps.length) {
							// For the case when scrolled area is empty but still scroller can be scrolled.
							i = ps.length-1;		// The last section
							j = i;
						}
						// With BOTH_LAYOUTS_ID every client was already scrolled to the verse, so
						// no adjustment is made.
						if (masterId != BOTH_LAYOUTS_ID) {
							// Distance from the scroll point to the verse top; other clients are
							// scrolled so the same verse sits the same distance from their top.
							int leftspace = ps[i].h - masterScrolledY;	// Show the bottom of the verse
							// The other layouts need to be adjusted a little bit to make sure they appear in align
							for (int k=0; k<mSyncGroup.size(); k++) {
								if (k != mid) {
									SyncClient clnt = mSyncGroup.get(k);
									SyncObject[] ps2 = clnt.onMeasureDimensions();
									if (i < ps2.length && ps2[i] != null) {
										clnt.onRequestScrollTo(ps2[i].h - leftspace);
									}
								}
							}
						}
						// Converts zero-based indices to one-based verse numbers for the history.
						i ++;
						j++;
						LogCenter.updateReaderHistory(i,j);
					}
				} else {
					int y = mSyncGroup.get(0).getScrollPostion();		// Top of the window
					int i = -1;	
					// At position 0 i stays -1 and ends as verse 1 after the two increments.
					if (y != 0) {
						int tmp = 0;
						for (i=0;i<mSyncDim.length; i++) {
							tmp += mSyncDim[i].h;
							if (tmp >= y) {
								try {
									// Zero-height sectors after the one reaching y are skipped.
									if (mSyncDim[i+1].h == 0)		continue;		// leftover
								} catch (ArrayIndexOutOfBoundsException e) {
									break;
								}
								break;
							}
						}
					}
					
					// Steps past the sector where the cumulative height reaches y, clamps to the
					// last sector, then converts to one-based.
					i++;
					
					if (i >= mSyncDim.length)		i = mSyncDim.length - 1;
					i++;
					LogCenter.updateReaderHistory(i);
				}	
				scrollMonInUse = false;
			}
		}
		
		@Override
		public void onCancelled() {
			scrollMonInUse = false;
		}
	}

	// Fast go related methods
	public void setFastGoNightMode(boolean isNight) {
		if(isNight) {
			mFastGoView.setTextColor(Color.BLACK);
			mFastGoView.setBackgroundResource(R.drawable.eb_fast_go_night);
		}
		else {
			mFastGoView.setTextColor(Color.WHITE);
			mFastGoView.setBackgroundResource(R.drawable.eb_fast_go_bg);
		}
	}
	
	public void setFastGoView(TextView fastgo) {
		mFastGoView = fastgo;
		setFastGoNightMode(MasterControl.d.isNightMode());
	}
	
	public void fastGoStartFrom(float xPos) {
		maxVerseNumber = 0;
		// maxVerseNumber is reset even when the fast-go view cannot show.
		if (!isActive || mFastGoView == null)	return;
		for (SyncClient layout : mSyncGroup) {
			maxVerseNumber = Math.max(maxVerseNumber, layout.getTotalVerseNumber());
		}
		Cat.v("SyncServer", "maxVerseNumber="+maxVerseNumber);
		
		mFastGoView.setVisibility(View.VISIBLE);
		fastGoMoveTo(xPos);
	}
	
	public int fastGoMoveTo(float xPos) {
		if (!isActive || mFastGoView == null)	return 0;
		// Translate the distance to the number of verse quota.
		int newVerse = (int) (maxVerseNumber * (xPos*1.2-0.1));
		
		if (newVerse < 1)	newVerse = 1;
		else if (newVerse > maxVerseNumber)	newVerse = maxVerseNumber;
		mFastGoView.setText(
				String.format(Sys.d.str(R.string.eb_fast_go_text_format), newVerse));
		
		return newVerse;
	}
	
	public void fastGoEndAt(float xPos) {
		if (mFastGoView == null)		return;
		if (isActive) {
			int newVerse = fastGoMoveTo(xPos);
			requestScrollToVerse(newVerse);
		}
		mFastGoView.setVisibility(View.GONE);
	}
	
	public void fastGoCancel() {
		if (mFastGoView == null)		return;
		mFastGoView.setVisibility(View.GONE);
	}
	public void requestMarkActions(boolean flash) {
		requestMarkActions(flash, true);
	}
	public void requestMarkActions(boolean flash, boolean realign) {
		for (SyncClient clnt:mSyncGroup)
			clnt.markActions(flash);
		
		if (!realign)	return;
		
		if (syncType == SyncType.PARAGRAPH_VIEW) {
			if (flash)
				delayAlignment(Sys.d.reader.verse, 500);
			else
				delayAlignment(true, 500);
		} else {
			delayAlignment(false, 500);	
		}
	}
	
	public void setMask(View mask) {
		mask.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While inactive the mask consumes all touches; when active they pass through.
		if (!isActive)		return true;
		else return false;
	}
}
