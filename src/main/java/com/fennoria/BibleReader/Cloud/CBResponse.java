package com.fennoria.BibleReader.Cloud;

/**
 * Callback of a cloud request, always called on the UI thread. A negative code is a failure
 * (-2000 a bad or unknown device signature); 3000 is success for the purchase record calls.
 */
public abstract class CBResponse {
	public abstract void onResponseCode(int code);
}
