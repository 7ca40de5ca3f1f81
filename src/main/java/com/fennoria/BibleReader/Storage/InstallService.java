/*
 * Runs as an Android service that installs requested packages one at a time. Each start intent
 * carrying a package name adds it to mQueuedPackages, and an intent without one cancels the
 * running job. popQueue takes the queue head, looks up its pending ListBundle in ConfigDatabase
 * and hands it to a new Installer. That Installer reports back through queueNotify with a job id
 * and a status. Terminal statuses lead to completeQueue, retryQueue or stopQueue, and each of
 * these ends by calling popQueue again, so the queue drains in order and the service stops itself
 * once it is empty.
 */
package com.fennoria.BibleReader.Storage;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.DataType.JobQueue;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Purchase.PurchaseService;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZCompat;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class InstallService extends Service implements JobQueue<Installer.InstallStatus, Float> {
	// specifies which package to be installed.
	public static final String INSTALL_PACKAGE = "Allowed package to install";
    public static final String QUEUED_PACKAGE = "Queued package to install";

    /**
     * One notification id is shared by startForeground and every mNManager.notify call, so
     * progress updates replace the foreground notification instead of adding new ones.
     */
    private final int APPID = 23701563;
	private ConfigDatabase mConfig;
	private Installer mInstaller;
	private NotificationManager mNManager;
	private NoticeDaemon mNotice;
	//used to temporarily store the job requests
	private LinkedList<String> mQueuedPackages = new LinkedList<>();
	// used to control installer queue logic
	private Installer.InstallStatus status = Installer.InstallStatus.PENDING;
	// used to limit update notification frequency
	private boolean mDownloading = false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		PathDefs.setContext(this);
		mNManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotice = new NoticeDaemon(this);
		mConfig = ConfigDatabase.getInstance();
		mConfig.open(this);
		Sys.initSelfSignedCertificate(this);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String request = intent.getStringExtra(INSTALL_PACKAGE);
    	Cat.v("InstallService","got install request ="+ request);
    	// A missing INSTALL_PACKAGE extra is a cancel request. The running download is shut down
    	// and INTERRUPTED is reported under the current job id, which passes the id check in
    	// queueNotify and clears the whole queue.
    	if (request == null) {
    		if (mInstaller != null) mInstaller.stop();
    		if (mNotice != null) queueNotify(mNotice.jobId, Installer.InstallStatus.INTERRUPTED, 100f);
    	} else {
    		synchronized (mQueuedPackages) {
        		// A package already queued is ignored. The queue is started only while idle
        		// (PENDING); otherwise the request waits until popQueue reaches it.
        		if (!mQueuedPackages.contains(request)) {
        			mQueuedPackages.add(request);
        			if (status == Installer.InstallStatus.PENDING) popQueue();
        		}
        	}
    	}
    	// The service is not recreated after the system kills it, so the in-memory queue is not
    	// restored.
    	return START_NOT_STICKY;
    }
    
    /**
     * by the nature this will be done only from this thread
     */
	@SuppressWarnings("deprecation")
	private void popQueue() {
		Cat.v("InstallService","popqueue and size=" + mQueuedPackages.size());
		// all done 
		if (mQueuedPackages.isEmpty()) {
			Cat.v("InstallService","size=0, ready to quit");
			// With nothing left the service returns to idle, drops its notification and ends
			// itself.
			status = Installer.InstallStatus.PENDING;
			if (mNotice != null ) mNotice.clear();
			stopForeground(true);
			stopSelf();
			return;
		}
		// otherwise, installation
		if (status == Installer.InstallStatus.PENDING) mNotice.create();
		// Setting INSTALLING makes onStartCommand only queue later requests instead of starting a
		// second installer. The notice is created just for the first package after idle.
		status = Installer.InstallStatus.INSTALLING;
		String pkg = mQueuedPackages.getFirst();
		Cat.v("InstallService","popqueue for:" + pkg);
		// If the package no longer has a pending ListBundle, it is dropped from both the pending
		// records and the queue, and the next one is tried recursively.
		ListBundle item = mConfig.queryPendingListBundle(pkg);
		if (item != null) {
			// A fresh jobId per attempt makes callbacks from an earlier Installer carry an old id,
			// so queueNotify ignores them. The install:<pkg> key slot is reset and the pending
			// count raised before the download; retryQueue reads that count back.
			mNotice.jobId++;
			startForeground(APPID, mNotice.setup(item));
			mConfig.resetSecretKey("install:" + pkg);
			mConfig.increasePending(pkg);
			mInstaller = new Installer(this, this);
			mInstaller.install(mNotice.jobId, item);	
		} else {
			mConfig.removePending(pkg);
			mQueuedPackages.removeFirst();
			popQueue();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public synchronized void queueNotify(int jobId, Installer.InstallStatus pkgStatus, Float progress) {
		// The INTERRUPTED, INSUFFICIENT_SPACE, FAILED and KEY_FAILURE branches increment jobId
		// first, so any later callback from the stopped Installer falls out here.
		if (mNotice.jobId != jobId) return;
		if (pkgStatus == Installer.InstallStatus.INTERRUPTED) {
			mDownloading = false;
			mNotice.jobId++;
			if (mInstaller != null) mInstaller.stop();
			stopQueue();
		} else if (pkgStatus == Installer.InstallStatus.INSUFFICIENT_SPACE) {
			mDownloading = false;
			mNotice.jobId++;
			mInstaller.stop();
			mNotice.pkgStatus = pkgStatus;
			// Running out of space ends the whole queue, not just this package, after the notice
			// text is shown.
			Toast.makeText(this, mNotice.log(), Toast.LENGTH_LONG).show();
			stopQueue();
		} else if (pkgStatus == Installer.InstallStatus.FAILED) {
			mDownloading = false;		
			mNotice.jobId++;
			mInstaller.stop();
			mNotice.pkgStatus = pkgStatus;
			// A failed download or unzip drops only the head package through retryQueue and moves
			// on.
			retryQueue();
		} else if (pkgStatus == Installer.InstallStatus.DOWNLOADING){ 
			// The toast appears once per download, and most other branches clear the flag so the
			// next download shows it again. Progress arrives below 100, e.g. 49.95 at half, which
			// intValue truncates to 49.
			if (!mDownloading) {
				// only display the message at the beginning
				Toast.makeText(this, mNotice.log(), Toast.LENGTH_SHORT).show();
				mDownloading = true;
			}
			mNManager.notify(APPID, mNotice.progress(progress.intValue()));
		} else if (pkgStatus == Installer.InstallStatus.FINISHED) {
			mDownloading = false;
			mNotice.pkgStatus = pkgStatus;
			// completeQueue runs only when isSuccessfull holds after this status is recorded. The
			// KEY_INSTALLED branch does the same with keyStatus, so the two reports may arrive in
			// either order.
			if (mNotice.isSuccessfull()) {
				completeQueue();
			}
		} else if (pkgStatus == Installer.InstallStatus.INSTALLING) {
			// Unzip has started: the bar is shown full before the notification switches to its
			// install form.
			mNManager.notify(APPID, mNotice.progress(100));
			mNManager.notify(APPID, mNotice.install());
			mDownloading = false;
		} else if (pkgStatus == Installer.InstallStatus.PENDING) {
			mDownloading = false;
		} else if (pkgStatus == Installer.InstallStatus.KEY_FAILURE) {
			mDownloading = false;				// key needs another try
			mNotice.jobId++;
			mNotice.keyStatus = pkgStatus;
			mInstaller.stop();
			retryQueue();		// restart the queue without new package requests
		} else if (pkgStatus == Installer.InstallStatus.KEY_INSTALLED) {
			mNotice.keyStatus = pkgStatus;
			if (mNotice.isSuccessfull()) {
				completeQueue();
			}
		}
	}
		
	private void stopQueue() {
		if (!mQueuedPackages.isEmpty()) {
			// Only the head package had its install: key slot reset, so only that slot is removed.
			// Every queued package loses its pending record, and PurchaseService is told without a
			// package name.
			mConfig.removeSecretKey("install:" + mQueuedPackages.getFirst());
			for (String item: mQueuedPackages) {
				mConfig.removePending(item);
			}
			mQueuedPackages.clear();
			updateCompleted(null, -1);
		}
		popQueue();
	}
	
	/**
	 * stores the secret key under the package name and finishes the request
	 * if the key is ok, otherwise retries.
	 */
	private void completeQueue() {
		// The key that Installer stored under install:<pkg> is copied to the package name itself.
		// Only if that insert succeeds is the package counted as installed, with the bundle read
		// before removePending so its version (or -1) can go to PurchaseService.
		Cat.v("InstallService","completequeue for:" + mQueuedPackages.getFirst());
		String pkg = mQueuedPackages.getFirst();
		String value = mConfig.querySecretKey(this, "install:" + pkg);
		if (mConfig.insertSecretKey(this, pkg, value)) {
			mConfig.removeSecretKey("install:" + pkg);
			Toast.makeText(this, mNotice.log(), Toast.LENGTH_LONG).show();
			ListBundle item = mConfig.queryPendingListBundle(pkg);
			mConfig.removePending(pkg);
			mQueuedPackages.remove(pkg);
			Cat.v("InstallService","completequeue removed for:" + pkg + ",size="+mQueuedPackages.size());
			updateCompleted(pkg, (item == null) ? -1 : item.version);
			popQueue();
		} else {
			// A failed key copy is handled like a key failure.
			mNotice.keyStatus = Installer.InstallStatus.KEY_FAILURE;
			retryQueue();
		}	
	}
	
	private void retryQueue() {
		// On an empty queue getFirst throws NoSuchElementException. It is swallowed so that
		// popQueue still runs and stops the service.
		try {
			String msg = mNotice.log();
			String next = mQueuedPackages.getFirst();
			int count = mConfig.queryPendingTrial(next);
			// On the third attempt the pending record is removed so the package is not kept for
			// another try. In every case the head leaves the queue together with its temporary
			// key.
			if (count == 3) {
				mConfig.removePending(next);
				updateCompleted(null,-1);
			}
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			Cat.v("InstallService","log message=" + msg);
			next = mQueuedPackages.removeFirst();
			mConfig.removeSecretKey("install:" + next);
			Cat.v("InstallService","retryqueue removed for:" + next);
		} catch (NoSuchElementException e) {
			// empty queue
		}
		popQueue();
	}

	private void updateCompleted(String pkg, long version) {
		// A null pkg sends the fixed Install done URI without package and version extras,
		// signalling a change without naming a package.
		Intent outIntent = new Intent(this, PurchaseService.class);
		outIntent.setData(Uri.parse("Install done"));
		if (pkg != null) {
			outIntent.putExtra("Single package",  pkg);
			outIntent.putExtra("package version", version);
		}
		EZCompat.startService(this, outIntent);
	}
}
