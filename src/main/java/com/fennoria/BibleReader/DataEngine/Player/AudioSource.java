package com.fennoria.BibleReader.DataEngine.Player;

import android.content.Context;

/**
 * currentAudio holds the opened id, or null while closed. The name fields describe that audio.
 */
public abstract class AudioSource {
	public String currentAudio = null;
	public String fullname = null;
	public String shortname = null;
	public String pkgname = null;
	
	public abstract boolean open(Context context, String name);

	// play audio without clicking Bible text
	public abstract String[] queryAudioTarget(String filename, int index);

	// play audio with clicking Bible text
	public abstract String[] queryAudioTarget(String key);
	public abstract String queryNextAudioKey(String key);
	
	public abstract void close();
}
