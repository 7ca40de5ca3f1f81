/*
 * Test screen that initialises Sys, hashes a fixed string with SecretBox.genMD5, and logs the
 * result at verbose level under the activity's tag.
 */
package com.fennoria.BibleReader.DataEngine;

import android.os.Bundle;
import android.util.Log;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

public class SecretTestActivity
extends EZActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ed_main);

		Sys.init(this);

		String decrypted = SecretBox.genMD5("17386902");

		Log.v("SecretTestActivity", "result="+decrypted);
	}
}
