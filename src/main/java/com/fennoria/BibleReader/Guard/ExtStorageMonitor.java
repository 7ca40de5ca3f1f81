/*
 * Reports whether external storage is mounted: register() reads the current storage state and
 * answers MEDIA_READY only when it is mounted, else MEDIA_NOT_READY.
 */
package com.fennoria.BibleReader.Guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Environment;

public class ExtStorageMonitor {
	public enum Response {
		MEDIA_NOT_READY, MEDIA_READY, NOT_REGISTER, REGISTERED
	}
	private Context mContext;
	private BroadcastReceiver mSDCardStateChangeListener = null;
	
	public ExtStorageMonitor(Context context) {
		mContext = context;
	}
	
	public Response register() {
		String sdCardState = Environment.getExternalStorageState();
		// Any other state, such as removed or shared, counts as not ready.
		if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
			return Response.MEDIA_READY;
		}
		return Response.MEDIA_NOT_READY;
	}
	
	public void resign() {
	}
}
