/*
 * Launcher screen that extends MainScheme and, on creation, registers the schedule broadcast
 * receiver for testing.
 */
package com.fennoria.BibleReader.Launcher;

import android.os.Bundle;

import com.fennoria.BibleReader.Remote.ScheduleBroadcastReceiver;

public class MainMenu extends MainScheme
{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ScheduleBroadcastReceiver.registerForTest(this);
	}
}
