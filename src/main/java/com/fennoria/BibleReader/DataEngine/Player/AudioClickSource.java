/*
 * Serves audio targets for one entry of the global resource list. open copies that entry's names
 * into the shared AudioSource fields. Lookups answer only four-part keys whose first segment is
 * that entry's id. No next key is ever offered, so BiblePlayer stops after each clip.
 */
package com.fennoria.BibleReader.DataEngine.Player;

import android.content.Context;

import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.Sys;

public class AudioClickSource extends AudioSource {
	public static final String TYPE_PLAN = "AudioTypePLAN";
	public static final String TYPE_DICTIONARY = "AudioTypeDICTIONARY";
	
	public String type;
	public BaseInfo info = null;
	
	public AudioClickSource(String type) {
		super();
		this.type = type;
	}

	@Override
	public boolean open(Context context, String id) {
		// If several resources share the id, the last match wins.
		for (BaseInfo bi : Sys.d.getGlobalResources())
			if (bi.id.equals(id)) {
				currentAudio = id;
				fullname = bi.fullname;
				shortname = bi.shortname;
				pkgname = bi.pkgname;
				info = bi;
			}
		return id.equals(currentAudio);
	}

	@Override
	public void close() {
		currentAudio = null;
		info = null;
	}

	// <------------------ Play audio directly without Click -------------------->

	@Override
	public String[] queryAudioTarget(String filename, int index) {
		if (currentAudio == null) return null;
		return queryAudioTarget(
				currentAudio + "." + filename + "." + index);
	}

	@Override
	public String queryNextAudioKey(String key) {
		return null;
	}

	// <-------------- Play audio via specifying BibleClickable text -------------->

	@Override
	public String[] queryAudioTarget(String key) {
		if (key == null) return null;
		// With currentAudio "r", the key "r.a.b.c" gives {"a", "b.c"}, while keys of three or five
		// parts give null.
		String[] sp = key.split("\\.");
		if (sp.length != 4) return null;
		if (sp[0].equals(currentAudio))
			return new String[] {sp[1], sp[2] + "." + sp[3]};
		return null;
	}
}
