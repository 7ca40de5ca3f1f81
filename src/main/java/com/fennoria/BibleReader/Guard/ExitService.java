package com.fennoria.BibleReader.Guard;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.R;

public class ExitService extends Service {
	static public final String FORCED_TO_CLOSE = "forced to close";
	private boolean isClosed = false;
	private boolean isChecking = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override   
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A start intent whose FORCED_TO_CLOSE extra equals that same string sets the close
		// flag; a running check loop stops itself on its next pass, otherwise the service stops now.
		String msg = intent.getStringExtra(FORCED_TO_CLOSE);
		if (msg != null && msg.equals(FORCED_TO_CLOSE)) {
			Cat.v("ExitService", "ask for exit.");
			isClosed = true;
			if (!isChecking) {
				stopSelf();
			}
			return Service.START_NOT_STICKY;
		}
		checkSDCard();
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Rechecks every 5000 ms while external storage stays mounted. It stops on a close request, or
	 * shows a toast and stops once storage is no longer mounted.
	 */
	protected void checkSDCard() {
		if (isClosed) {
			stopSelf();
			return;
		}
		if (!Environment.getExternalStorageState().
				equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getResources().
					getString(R.string.ed_status_abnormal_exit), Toast.LENGTH_LONG).show();
			stopSelf();
		} else {
			isChecking = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkSDCard();
				}
			}, 5000);
		}
	}
}
