/*
 * Tracks resumed AppCompatActivity subclasses the same way in a deque of its own, without a
 * pending-intent queue; EZCompat consults only EZActivity's count.
 */
package com.fennoria.BibleReader.eazi;

import android.support.v7.app.AppCompatActivity;

import com.fennoria.BibleReader.Common.Tools.Cat;

import java.util.concurrent.ConcurrentLinkedDeque;

public class EZAppCompatActivity extends AppCompatActivity {
	private static ConcurrentLinkedDeque<AppCompatActivity> sLiveActvity = new ConcurrentLinkedDeque<AppCompatActivity>();

	@Override
	protected void onResume() {
		super.onResume();
		// The contains check keeps one entry per activity if onResume repeats.
		if (!sLiveActvity.contains(this))
			sLiveActvity.add(this);
		
		Cat.v("EZAppCompatActivity", "resume, count = " + sLiveActvity.size());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sLiveActvity.remove(this);
		Cat.v("EZAppCompatActivity", "pause, count = " + sLiveActvity.size());
	}

	public static boolean isForeground() {
		return !sLiveActvity.isEmpty();
	}
}
