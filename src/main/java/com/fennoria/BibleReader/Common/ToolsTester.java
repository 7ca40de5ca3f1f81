package com.fennoria.BibleReader.Common;

import android.os.Bundle;

import com.fennoria.BibleReader.eazi.EZActivity;

/**
 * Activity that adds nothing to EZActivity beyond the standard creation call.
 */
public class ToolsTester extends EZActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
