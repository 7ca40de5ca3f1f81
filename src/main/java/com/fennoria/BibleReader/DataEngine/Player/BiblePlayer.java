/*
 * Streams the audio for a key through one MediaPlayer, using whichever AudioSource was set last.
 * set swaps sources and moves status from DISABLED to STOPPED. play turns a four-part key into a
 * URL and prepares it asynchronously behind a dialog. onPrepared starts playback and takes a WiFi
 * lock. onCompletion chains to the source's next key. mKey, mPlayer and status are shared by these
 * callbacks, and stop tears them down and tells the one-shot stop listener which key ended.
 */
package com.fennoria.BibleReader.DataEngine.Player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Common.Tools.NetTools;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Storage.ActiveList;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.Sys;

import java.io.IOException;

public class BiblePlayer implements OnBufferingUpdateListener, OnPreparedListener,
		OnErrorListener, OnCompletionListener {

	/**
	 * The negative values mean no playable audio: no target for the key, or no source open.
	 */
	public static final int UNAVAILABLE = -1;
	public static final int DISABLED	= -2;

	public static final int STOPPED		= 10;
	public static final int PREPARING	= 11;
	public static final int PLAYING		= 12;
	public static final int PAUSED		= 13;

	private static BiblePlayer sBiblePlayer;

	private WifiManager wifi;
	private WifiLock wlock;
	private MediaPlayer mPlayer;
	private Context mContext;
	private ActiveList mAlist;
	private OnAudioStartListener mListener;
	private ProgressDialog mProgressDialog;
	private String mKey;
	private OnAudioStopListener mStopper = null;
	private AudioSource mAuDb = null;

	public int status = STOPPED;

	public String currentId() { return mAuDb == null? null : mAuDb.currentAudio; }
	public String currentFullName() { return mAuDb == null? null : mAuDb.fullname; }
	public String currentShortName() { return mAuDb == null? null : mAuDb.shortname; }

	/**
	 * One player is shared, but each call rebinds it to the latest context, which later dialogs,
	 * toasts and the WiFi lookup use.
	 */
	public static BiblePlayer getInstance(Context context) {
		if (sBiblePlayer == null)
			sBiblePlayer = new BiblePlayer(context);
		else
			sBiblePlayer.mContext = context;
		return sBiblePlayer;
	}

	public BiblePlayer(Context context) {
		mContext = context;
		mAlist = ActiveList.getInstance();
		setFromHistory();
	}

	public synchronized void holdWifi() {
		// The lock is acquired only once; releaseWifi clears the field so that a later call
		// acquires it again.
		if (wlock == null) {
			wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			wlock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PlayerLock");
			wlock.acquire();
			Cat.d1("BiblePlayer", "lock wifi");
		}
	}

	public synchronized void releaseWifi() {
		if (wlock != null)
			wlock.release();
		wlock = null;
		Cat.d1("BiblePlayer", "unlock wifi");
	}

	public synchronized void setOnAudioStartListener(OnAudioStartListener listener) {
		mListener = listener;
	}

	private String restoreHistory() {
		String set = ConfigDatabase.getInstance().querySetting("Current audio");
		// "disable audio" is the marker saveHistory writes, so both it and a missing setting
		// restore a disabled player.
		if (set == null || set.equals("disable audio")) return null;
		return set;
	}

	private void saveHistory(String name) {
		ConfigDatabase cdb = ConfigDatabase.getInstance();
		if (name == null) 
			cdb.insertSetting("Current audio", "disable audio");
		else
			cdb.insertSetting("Current audio", name);
	}

	public void setFromHistory() { set(restoreHistory()); }

	public void set(String name) {
		set(name, AudioDatabase.getInstance());
		saveHistory(currentId());
	}

	public void set(String name, AudioSource asource) {
		if (mPlayer != null) stop();
		if (mAuDb != null) mAuDb.close();
		mAuDb = asource;
		// Status stays DISABLED when name is null or open fails; a null currentId is then saved as
		// disabled.
		status = DISABLED;
		if (name == null) return;
		if (mAuDb.open(mContext, name)) {
			status = STOPPED;
		}
	}
	
	private String getAudioURL(String key) {
		String[] audio = mAuDb.queryAudioTarget(key);
		// setting UNAVAILABLE lets play tell a missing or malformed target, which gets a toast,
		// from a URL the active list couldn't build, which gets an error alert.
		if (audio == null || audio.length != 2) {
			status = UNAVAILABLE;
			return null;
		}
		return mAlist.getAudioURL(mAuDb.pkgname, audio[0], audio[1]);
	}

	public void play(String key, OnAudioStopListener listener) {
		mStopper = listener;
		play(key);
	}

	public void play(String key) {
		// Keys look like "audio.a.b.1"; other shapes, or having no open source, are ignored.
		if (key.split("\\.").length != 4 || currentId() == null) return;

		if (mPlayer != null) {
			// Replaying the loaded key resumes it, and if start throws, the key is reloaded from
			// scratch.
			if (key.equals(mKey)) {
				try {
					mPlayer.start();
					status = PLAYING;
					return;
				} catch (IllegalStateException e) {
					;
				}
			}
			stop();
		}

		mKey = null;
		status = STOPPED;
		String url = getAudioURL(key);
		if (url == null) {
			if (status == UNAVAILABLE)
				notifyNoAudio();
			else
				errorOnLoading();
			return;
		}
		Cat.d1("BiblePlayer", "URL=" + url);
		mPlayer = new MediaPlayer();
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnCompletionListener(this);

		mPlayer.reset();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mPlayer.setDataSource(url);
			mKey = key;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// mKey is set only after setDataSource succeeds, so null here means playback can't start.
		if (mKey == null) return;
		
		Cat.d1("BiblePlayer", "prepare start");
		try {
			mPlayer.prepareAsync();
			status = PREPARING;
			waitingForStreaming();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void pause() {
		if (mPlayer != null) {
			if (status == PLAYING)
				try {
					mPlayer.pause();
					status = PAUSED;
					return;
				} catch (IllegalStateException e) {
					;
				}
			// Pausing during preparation cancels the load, since there is nothing to resume yet.
			if (status == PREPARING)
				stop();
		} else
			status = STOPPED;
	}
	
	public void stopIfInvalidKey(String key) {
		// With "audio.a.b.1" loaded, both that key and "a.b" keep it playing, and any other key
		// stops it.
		if (mKey == null) return;
		if (key.equals(mKey)) return;
		String[] sp = mKey.split("\\.");
		if (sp.length == 4 && (sp[1] + "." + sp[2]).equals(key)) return;
		stop();
	}

	public void stop() { stop(true); }
	
	public void stop(boolean HWeffect) {
		// The key is captured before it is cleared, so the stop listener learns which key ended;
		// it is null if nothing was loaded.
		String key = mKey;
		if (mProgressDialog != null
				&& mProgressDialog.isShowing())
			mProgressDialog.cancel();

		status = STOPPED;
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				;
			}
			mPlayer.release();
			mPlayer = null;
			mKey = null;
			if (HWeffect)
				releaseWifi();
		}

		// The listener fires once and is then dropped, so a chained track in onCompletion has
		// none.
		if (mStopper != null) {
			mStopper.onAudioComleted(key);
			mStopper = null;
		}
	}
	
	public boolean isDatabaseAudioSource() {
		return mAuDb != null && (mAuDb instanceof AudioDatabase);
	}
	
	public boolean isClickAudioSource(String type) {
		return (mAuDb != null
				&& (mAuDb instanceof AudioClickSource)
				&& ((AudioClickSource) mAuDb).type.equals (type));
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mPlayer != null) {
			// If status was reset to STOPPED during preparation, the prepared player is torn down
			// instead of started.
			if (status == STOPPED) stop();
			else {
				if (mProgressDialog != null
						&& mProgressDialog.isShowing())
					mProgressDialog.cancel();
				mPlayer.start();
				status = PLAYING;
				// The listener gets the middle of the key, so "audio.a.b.1" gives "a.b".
				if (mListener != null) mListener.onAudioStart(mKey.substring(mKey.indexOf('.') + 1, mKey.lastIndexOf('.')));
				holdWifi();
			}
		}
		Cat.d1("BiblePlayer", "prepare end");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Cat.d1("BiblePlayer", "what=" + what + ",extra=" + extra);
		// When offline, networkCheck alerts and stops itself, so the load-error alert appears only
		// when the network is up.
		if (networkCheck())
			errorOnLoading();
		stop();
		// Returning true marks the error as handled, so MediaPlayer won't also call onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		String key = mKey;
		// A next key "a.c" becomes "a.c.1", is checked against the reader, and is played as
		// "audio.a.c.1".
		key = mAuDb.queryNextAudioKey(key);
		if (key != null) {
			key += ".1";
			if (Sys.d.reader.clone().setBookIndex(key)) {
				// stop(false) keeps the WiFi lock held across the change of track; if the next
				// play creates no player, the lock is released here.
				stop(false);
				play("audio." + key);
				if (mPlayer == null)
					releaseWifi();
				return;
			}
		}
		stop();
	}

	private boolean networkCheck() {
		if (!NetTools.isInternetConnected(mContext)) {
			Alert.box(mContext,
					R.string.ed_alert,
					R.string.ed_status_no_network,
					null);
			stop();
			return false;
		}
		return true;
	}

	private boolean errorOnLoading() {
		Alert.box(mContext,
				R.string.ed_reader_name,
				R.string.ed_status_cant_load_mp3,
				null);
		return true;
	}

	private void notifyNoAudio() {
		Toast.makeText(mContext, R.string.ed_audio_not_available,
				Toast.LENGTH_LONG).show();
	}

	private void waitingForStreaming() {
		// The dialog can't be dismissed with back, only by its button, by stop or by onPrepared.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(R.string.ed_reader_name);
		mProgressDialog.setMessage(
				Html.fromHtml("<font color=\""	+
						Sys.d.str(R.string.ed_pdlg_font_color)	+
						"\">"					+
						Sys.d.str(R.string.ed_audio_will_play)	+
						"</font>"));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				Sys.d.str(R.string.ed_audio_cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
					stop();
			}
		});
		mProgressDialog.show();
	}

	public interface OnAudioStartListener {
		public abstract void onAudioStart(String key);
	}

	public interface OnAudioStopListener {
		public abstract void onAudioComleted(String key);
	}
}
