/*
 * Turns raw touches on the display view into reading actions with a small state machine kept in
 * `mode`. A down starts fast-go if it lands on the right edge strip, and a single touch anywhere
 * else. Moving past a small radius turns a single touch into a horizontal fling or a vertical drag
 * scroll, and a second finger switches to zoom. Lifting the last finger ends the gesture: it
 * flings a page, ends fast-go, asks for an inertial scroll, or passes a tap to the action server.
 * Zoom shares the server's `zoomTouchLocked` flag; after a locked zoom, `mode` stays STOP until
 * the delayed alignment runnable resets it.
 */
package com.fennoria.BibleReader.eBible.Display;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Animater.AnimateController;
import com.fennoria.BibleReader.eBible.Server.ActionServer;
import com.fennoria.BibleReader.eBible.Server.SyncServer;

/**
 *	<h1>BibleReader..ControlLayer</h1>
 *	directs touch events on display and prepares triggers to book pages
 * on events
 *
 */
public class ControlLayer implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private SyncServer server;
	private ActionServer action;
	private AnimateController animater;

	private View layer;
	private GestureDetector gdetector;
	private int initX, initY;
	private float lastX, lastY;
	private final float screen_density;
	private float initAngle;

	private float initSpace, oldDist;
	private final float DIAMETER_OF_TOUCH = 10.0f;

	private enum TouchMode {
		NONE, SKIP, STOP,
		SINGLE, DRAG, FLING, FAST_GO,
		MULTI, ZOOM, ROTATE
	}
	private final int INVALID_POINTER_ID = -1;
	private TouchMode mode;


	/**
	 * constructor prepares gesture detection and density
	 * @param layer	view of display
	 * @param server interface to SyncServer
	 * @param action interface to ActionServer
	 */
	public ControlLayer(View layer, SyncServer server, ActionServer action, AnimateController animater) {
		mode = TouchMode.NONE;
		this.server = server;
		this.action = action;
		this.animater = animater;
		this.gdetector = new GestureDetector(this);
		this.layer = layer;
		// The listener is attached only when a server exists, because `onTouch` uses the server
		// without a null check.
		this.layer.setOnTouchListener(server == null? null: this);
		// Density is cached here to turn dp thresholds into pixels, e.g. 20 dp at density 3 is 60
		// px.
		this.screen_density = Sys.d.density();
	}


	/***
	 * detects touches and link the right action
	 *
	 */
	synchronized
	public boolean onTouch(View v, MotionEvent event) {
		// While the server is inactive, events are consumed but ignored, and `mode` keeps its
		// value.
		if(!this.server.isActive) {
			return true;
		}
		// Masking drops the pointer-index bits, so a second finger's down or up matches
		// ACTION_POINTER_DOWN or ACTION_POINTER_UP whichever finger it is.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch(action) {

		case MotionEvent.ACTION_DOWN:
			// A down is ignored in DRAG, FAST_GO, ZOOM, SKIP, ROTATE and STOP, so STOP holds until
			// the alignment runnable clears it.
			if(mode == TouchMode.NONE || mode == TouchMode.FLING || mode == TouchMode.SINGLE || mode == TouchMode.MULTI) {
				this.server.requestScroll(0);
				initX = (int)event.getX();
				initY = (int)event.getY();
				lastY = initY;
                // The strip is 20 dp wide: at width 1080 and density 3, x >= 1020 starts fast-go
                // unless the animator locks it; the position is passed as a fraction of the
                // height.
                if (initX >= layer.getWidth() - 20 * screen_density && !animater.isFastGoLocked()) {
					mode = TouchMode.FAST_GO;
					server.fastGoStartFrom(lastY / layer.getHeight());
				} else {
					mode = TouchMode.SINGLE;
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			initSpace = oldDist = spacing(event);
			// The 10 threshold is in raw pixels, not dp. Entering zoom sends the pending touch as
			// an up event and cancels any fast-go.
			if(oldDist > 10f && mode != TouchMode.STOP){
				this.mode = TouchMode.ZOOM;
				this.action.dispatchActionUpEvent(event);
				server.fastGoCancel();
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mode == TouchMode.FAST_GO || mode == TouchMode.SINGLE || mode == TouchMode.DRAG || mode == TouchMode.FLING) {
				this.server.requestResetZoomEnable();
				// The zoom-touch lock is cleared for every finished single-finger gesture, before
				// the branches below read it.
				this.server.zoomTouchLocked = false;
				if (this.mode == TouchMode.FAST_GO)
					server.fastGoEndAt(event.getY() / layer.getHeight());
				if (this.mode == TouchMode.DRAG)
					this.server.requestFling();
				if (this.mode == TouchMode.FLING) {
					// The fling threshold is 50 dp: at density 2, a swipe more than 100 px to the
					// left flings with true and one to the right flings with false; shorter swipes
					// fling nothing.
					if (initX - event.getX() > 50f * screen_density) {
						this.action.cancelSelection();
						this.animater.flingPage(true);
					}
					if (event.getX() - initX > 50f * screen_density) {
						this.action.cancelSelection();
						this.animater.flingPage(false);
					}
				}
				// A release counts as a tap only outside fast-go and only within 10 dp of the
				// start on both axes; any other release sends null instead.
				if (this.mode != TouchMode.FAST_GO
						&& this.action != null
						&& Math.abs(initY - event.getY()) <= Sys.d.density() * DIAMETER_OF_TOUCH
						&& Math.abs(initX - event.getX()) <= Sys.d.density() * DIAMETER_OF_TOUCH) {
					this.action.dispatchActionUpEvent(event);
				} else {
					this.action.dispatchActionUpEvent(null);
				}
				this.mode = TouchMode.NONE;
			}
			// When a locked zoom ends, the scale is reset and alignment runs one second later; STOP
			// blocks new gestures until then. Otherwise new gestures are accepted at once.
			if (this.mode == TouchMode.SKIP || this.mode == TouchMode.ZOOM) {
				if (this.server.zoomTouchLocked) {
					this.server.requestZoom(1f, false);
					mHandler.postDelayed(postRequestAlignment, 1000);
					this.mode = TouchMode.STOP;
				} else {
					this.mode = TouchMode.NONE;
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			Cat.d("ControlLayer", "PointerupMode" + mode);
			// After a finger lifts from zoom or rotate, SKIP makes the remaining finger's moves do
			// nothing until the final up.
			if(this.mode == TouchMode.ZOOM)	mode = TouchMode.SKIP;
			if(this.mode == TouchMode.ROTATE){
				mode = TouchMode.SKIP;
				// The rotation is measured in degrees from the start angle: more than +80 selects
				// window view type 5, and less than -80 selects type 4.
				float gradus = angle(event) - initAngle;
				if(gradus > 80) this.action.getReadingManager().setWindowViewType(5);
				if(gradus < -80) this.action.getReadingManager().setWindowViewType(4);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (this.mode == TouchMode.FAST_GO) {
				this.action.dispatchActionUpEvent(event);
				server.fastGoMoveTo(event.getY() / layer.getHeight());
			}
			// A rotation beyond 20 degrees sets ROTATE, but a spacing change beyond 30 dp is
			// checked afterwards and wins if both hold.
			if (this.mode == TouchMode.MULTI) {
				float newSpace = spacing(event);
				float newAngle = angle(event);
				if(Math.abs(newAngle - initAngle) > 20){
					this.mode = TouchMode.ROTATE;
				}
				if(Math.abs(newSpace - initSpace) > 30 * screen_density) {
					this.mode = TouchMode.ZOOM;
				}
			}
			if (this.mode == TouchMode.ZOOM) {
				float newSpace = spacing(event);
				// The scale is relative to the previous sample because `oldDist` advances on every
				// move, e.g. 200 to 220 gives 1.1, then 220 to 242 gives 1.1 again.
				float scale = newSpace/oldDist;
				float nul = 0.0f;
				// A zero scale comes from `spacing` seeing fewer than two pointers; `break` then
				// leaves the whole switch and skips the branches below.
				if(scale == nul)break;
				if (this.server.zoomTouchLocked)
					this.server.requestZoom(scale, true);
				oldDist = newSpace;
			}
			if (this.mode == TouchMode.SINGLE) {
				float lineChekingX = Math.abs(initX - event.getX());
				float lineChekingY = Math.abs(initY - event.getY());
				if(lineChekingX > Sys.d.density() * DIAMETER_OF_TOUCH || lineChekingY > Sys.d.density() * DIAMETER_OF_TOUCH) {
					this.action.dispatchActionUpEvent(event);
					// A ratio above 1 means mostly horizontal, e.g. dx 30 and dy 10 give 3 and
					// FLING. If dy is 0 and dx is over the radius, the ratio is infinite, which
					// also gives FLING.
					if (lineChekingX / lineChekingY > 1) {
						this.mode = TouchMode.FLING;
					} else {
						this.mode = TouchMode.DRAG;
					}
				}
			}
			if (this.mode == TouchMode.DRAG) {
				// The distance is positive when the finger moves up. `lastY` was seeded with the
				// down position, so the first move scrolls by the full offset.
				int distance = (int)(lastY - event.getY());
				this.server.requestScroll(distance);
				this.lastY = event.getY();
				this.lastX = event.getX();
			}
			break;

		default:
			break;
		}
		return true;
	}


	/**
	 * calculate spacing on multitouch gestures
	 */
	private float spacing(MotionEvent event) {
		// It returns 0 with fewer than two pointers, and the zoom step relies on that.
		if(event.getPointerCount() < 2) return 0f;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}


	/**
	 * calculate angle on multitouch gestures
	 */
	private float angle(MotionEvent event){
		if(event.getPointerCount() < 2) return 0f;
		float delta_x = (event.getX(0) - event.getX(1));
		float delta_y = (event.getY(0) - event.getY(1));
		// `atan` gives -90..90 degrees, and pi is added when `delta_y` is negative, e.g. a delta
		// of (10, 10) gives 45 and (-10, -10) gives 225.
		float radians = (float)Math.atan(delta_y / delta_x);
		float nul = 0.0f;
		if(delta_y < nul || (delta_y == nul && delta_x < nul))
			radians += Math.PI;
		return (float)(radians * 360 / (2 * Math.PI));
	}


	@Override
	public void onLongPress(MotionEvent e) {
		Cat.d("ControlLayer", "long pressed detected");
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * The no-argument `Handler` posts to the looper of the thread that builds this layer.
	 */
	private Handler mHandler = new Handler();
	private Runnable postRequestAlignment = new Runnable() {
		@Override
		synchronized public void run() {
			// When the server is inactive, the runnable returns without clearing STOP or the zoom
			// lock.
			if (!server.isActive)
				return;
			server.requestAlignment(false);
			server.zoomTouchLocked = false;
			// Returning to NONE lets the next ACTION_DOWN start a gesture again.
			mode = TouchMode.NONE;
		}
	};
}
