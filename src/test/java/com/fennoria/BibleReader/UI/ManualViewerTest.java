/*
 * Tests the manual screen on menu entry 16. It checks that the flipper holds eight pages, each
 * with an image and a dot drawn as a TransitionDrawable, and that swipe() turns pages one at a
 * time without wrapping past either end.
 */
package com.fennoria.BibleReader.UI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The manual (menu entry 16). */
@RunWith(AppRunner.class)
public class ManualViewerTest {
	private final Host host = new Host();

	/** A horizontal swipe by dx over the screen, as a finger makes it. */
	private void swipe(Activity screen, int dx) {
		// All three events share one down time; the move comes 50 ms after the down and the lift
		// after 100 ms.
		long t = SystemClock.uptimeMillis();
		// A leftward swipe starts near the right side so it stays on screen. For example, dx =
		// -280 runs 300 → 160 → 20, while a rightward one runs 20 → 160 → 300.
		int from = dx < 0 ? 300 : 20;
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, from + dx / 2, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, from + dx, 200, 0));
		host.settle();
	}

	@Test
	public void showsEightPagesWithTheirDotsAndFlipsBySwipe() {
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		Activity manual = host.menu(16);
		assertTrue(manual instanceof ManualViewer);
		ViewFlipper flipper = (ViewFlipper) manual.findViewById(R.id.ui_flipper);
		assertEquals(8, flipper.getChildCount());
		// Dot ids in page order, matched with flipper child i.
		int[] dots = { R.id.ui_page1dot, R.id.ui_page2dot, R.id.ui_page3dot, R.id.ui_page4dot, R.id.ui_page5dot, R.id.ui_page6dot, R.id.ui_page7dot, R.id.ui_page8dot };
		for (int i = 0; i < 8; i++) {
			assertNotNull(((ImageView) flipper.getChildAt(i).findViewById(R.id.ui_manual_page_image)).getDrawable());
			assertTrue(((ImageView) manual.findViewById(dots[i])).getDrawable() instanceof TransitionDrawable);
		}
		// A leftward swipe shows the next page.
		swipe(manual, -280);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(manual, 280);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void theFirstAndLastPagesDoNotWrapAround() {
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		Activity manual = host.menu(16);
		ViewFlipper flipper = (ViewFlipper) manual.findViewById(R.id.ui_flipper);
		// A rightward swipe on the first page leaves it showing.
		swipe(manual, 280);
		assertEquals(0, flipper.getDisplayedChild());
		// Eight leftward swipes over eight pages: seven reach page 7 and the eighth leaves it
		// there.
		for (int i = 0; i < 8; i++) swipe(manual, -280);
		assertEquals(7, flipper.getDisplayedChild());
	}
}
