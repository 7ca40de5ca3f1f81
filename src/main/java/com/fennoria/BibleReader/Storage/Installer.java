/*
 * Carries out one package install for a JobQueue listener: it downloads the archive through
 * CBIHttpsSend, unzips it with UnZipper, stores the key sent with it and reports each stage as an
 * InstallStatus. Every report is tagged with mCurrentJobId, the caller's id, so the listener can
 * drop stale reports. Download callbacks arrive in onReceivedData, the unzip result in
 * queueNotify, and the key in onReceivedString, either directly or from response headers. Static
 * remove deletes an installed resource together with its records.
 */
package com.fennoria.BibleReader.Storage;

import android.content.Context;

import com.fennoria.BibleReader.Common.DataType.JobQueue;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.FileTools;
import com.fennoria.BibleReader.Common.Tools.UnZipper;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Net.Https.EZURLGet;
import com.fennoria.BibleReader.System.AssociatedInfo;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.CBIHttpsSend;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Installer works for one package, accepting unzip, ready to work callbacks
 * create callback, process the file
 */
public class Installer implements JobQueue<Boolean, Integer>, EZURLGet.OnHttpsResponseListener {
	private JobQueue<InstallStatus, Float> mQueue;
	private int mCurrentJobId = 0;
	private UnZipper mUnZipFile;
	private final Context mContext;
	private CBIHttpsSend mHttps1, mHttps2;
	/**
	 * Last status reached; install and the callbacks update it before reporting.
	 */
	public InstallStatus mStatus = InstallStatus.PENDING;
	// we cache available space once when install starts.
	private long mAvailableSpace = 0;

	public enum InstallStatus {
		PENDING, 
		INSTALLING, 
		DOWNLOADING,
		FAILED, 
		FINISHED, 
		KEY_INSTALLED, 
		KEY_FAILURE, 
		INSUFFICIENT_SPACE,
		INTERRUPTED}

	
	public Installer(Context context, JobQueue<InstallStatus, Float> queue) {
		mContext = context;
		mQueue = queue;
	}
	
	
	public boolean install(int jobId) {
		return install(jobId, jobId);
	}
	
	/**
	 * Install a locally saved zip file
	 *
	 * @param currentJobId identifies the original request owner
	 * @param fileId resource id of the zip file
	 */
	public boolean install(int currentJobId, int fileId) {
		mCurrentJobId = currentJobId;
		if (install(mContext, fileId)) {
			mStatus = InstallStatus.INSTALLING;
			return true;
		} else {
			mStatus = InstallStatus.FAILED;
			return false;
		}
	}
	
	/** 
	 * Install a download list item
	 * @param currentJobId identifies the original request owner
	 * @param item list item to download
	 */
	public boolean install(int currentJobId, ListBundle item) {
		mCurrentJobId = currentJobId;
		// Free space is read once here, and every download callback compares against this cached
		// value.
		mAvailableSpace = FileTools.getFreeDiskSize(PathDefs.getMasterPath(false));
		String archf = PathDefs.getArchPath();
		String downf = archf + "/" + item.target;
		mHttps2 = null;
		mHttps1 = null;
		// The target must resolve inside the archive folder. E.g. with archf /d/arch, a target of
		// ../x.zip resolves to /d/x.zip and the job fails at once.
		if (!isInsideFolder(archf, downf)) {
			mStatus = InstallStatus.FAILED;
			if (this.mQueue != null) this.mQueue.queueNotify(mCurrentJobId, mStatus, -1f);
			return false;
		}
		mStatus = InstallStatus.DOWNLOADING;
		mHttps1 = new CBIHttpsSend(this, ActiveList.getInstance().getActiveURL());
		mHttps1.CBIdownload(item.type, item.pkg, downf);
		// Free packages need no server key, so key success is reported immediately and only the
		// download result remains.
		if (item.type.equals("free")) {
			mQueue.queueNotify(mCurrentJobId, InstallStatus.KEY_INSTALLED, 0f);
		}
		return true;
	}
	
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(String.valueOf(folder)).getCanonicalPath();
			// Appending the separator keeps a sibling such as /d/arch2/x from matching base
			// /d/arch. Canonical paths resolve .. segments, and an IOException counts as outside.
			return new File(path).getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void stop() {
		if (mHttps1 != null) mHttps1.shutdownConnection();
		if (mHttps2 != null) mHttps2.shutdownConnection();
	}
	
	private boolean install(Context context, final String source) {
		String downf =  PathDefs.getArchPath();
		String targf = PathDefs.getMasterPath(true);
		if (downf == null || targf == null) return false;
		// The file must lie under the archive path, and UnZipper gets the name after that path and
		// its separator, e.g. /d/arch/bible.zip gives bible.zip. A true return only means unzip
		// began; its result comes later through queueNotify.
		if (source.contains(downf)) {
			final String filename = source.substring(downf.length() + 1);
			mUnZipFile = new UnZipper(filename, downf, targf);
			if (mUnZipFile.getFileName() != null) {
				mUnZipFile.setQueue(this);
				mUnZipFile.unzip(true);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	private boolean install(Context context, int source) {
		String downf =  PathDefs.getArchPath();
		String targf = PathDefs.getMasterPath(true);
		if (downf == null || targf == null) return false;
		
		// Same flow, but the archive comes from a resource id through the context.
		mUnZipFile = new UnZipper(context, source, downf, targf);
		if (mUnZipFile.getFileName() != null) {
			mUnZipFile.setQueue(this);
			mUnZipFile.unzip(true);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * used to manage multiple downloads requests
	 */
	public void setQueue(JobQueue<InstallStatus, Float> queue) {
		mQueue = queue;
	}
	
	/**
	 * equivalent to the unzip callback
	 */
	@Override
	public void queueNotify(int jobId, Boolean finished, Integer percentage) {
		// The id is captured before it is cleared to 0, so the report still reaches the owning
		// job. The incoming jobId and percentage are unused, and progress is always sent as 100.
		int current = mCurrentJobId;
		if (finished) {
			mStatus = InstallStatus.FINISHED;
		} else {
			mStatus = InstallStatus.FAILED;
		}
		mCurrentJobId = 0;
		if (this.mQueue != null) this.mQueue.queueNotify(current, mStatus, 100f);
	}
	
	/**
	 * receive key from server
	 */
	@Override
	public void onReceivedString(int jobId, Map<String, List<String>> headers, String key) {
		boolean installed = false;
		if (mQueue != null && key != null) {
			// The string has the form package:key and is split at the first colon only, so the key
			// may contain colons. It is stored under install:package, where InstallService reads
			// it. A null key, no colon or a failed insert reports KEY_FAILURE.
			String[] str = key.split(":", 2);
			Cat.v("Installer","get key return:" + key);
			if (str.length == 2) {
				installed = ConfigDatabase.getInstance().insertSecretKey(mContext, "install:" + str[0], str[1]);
			}
		}
		mQueue.queueNotify(mCurrentJobId, (installed?InstallStatus.KEY_INSTALLED:InstallStatus.KEY_FAILURE), 0f);
	}
	
	/**
	 * download callback: reports progress while downloading and installs
	 * the file once the download is complete
	 */
	@Override
	public void onReceivedData(int jobId, Map<String,List<String>> headers, String filename, long receivedSize, long fileSize, boolean status) {
		// Checked on every callback: the file needs 2.5 times its size in free space, plus 1 KB
		// slack. E.g. a 10 MB file with 20 MB free fails, since 25 MB exceeds it.
		if ((double)fileSize * 2.5  > mAvailableSpace + 1024) {
			if (this.mQueue != null) this.mQueue.queueNotify(mCurrentJobId, InstallStatus.INSUFFICIENT_SPACE, 100f);
			return;
		}
		if (status == true) {
			Cat.v("Installer","receivedSize=" + receivedSize + ", fileSize=" + fileSize);
			// The file is installed only if the name has a path and every byte arrived. The
			// install result is reported before any key in the headers is stored.
			if (filename != null && filename.contains("/") && receivedSize == fileSize) {
	            mStatus = InstallStatus.INSTALLING;
	            if (!install(mContext, filename)) mStatus = InstallStatus.FAILED;
	            if (this.mQueue != null) this.mQueue.queueNotify(mCurrentJobId, mStatus, 100f);
	            String key = getKeyFromHeaders(headers);
				if (key != null) onReceivedString(jobId, null, key);
			} else {
	            mStatus = InstallStatus.FAILED;
	            if (this.mQueue != null) this.mQueue.queueNotify(mCurrentJobId, mStatus, -1f);
			}
		} else {
			// Progress is scaled to 99.9 so it stays below 100 until unzip reports, e.g. 500 of
			// 1000 bytes gives 49.95. A size of 0 or less sends -1.
			if (this.mQueue != null) mQueue.queueNotify(mCurrentJobId, InstallStatus.DOWNLOADING, (fileSize > 0) ? (float)99.9*receivedSize/(float)fileSize : -1);
		}
	}
	
	/**
	 * removes a specific resource include any dedicated folders
	 */
	public static void remove(BaseInfo info) {
		FileTools.removeDirectory(info.location);
		
		// A plan also owns a folder named like its file without the suffix, e.g. /x/p1.plan and
		// /x/p1.
		if (info.location.endsWith(".plan")) {
			FileTools.removeDirectory(info.location.substring(0, info.location.lastIndexOf(".plan")));
		}
		Sys.d.freeKeyStore.remove(info.pkgname);
		Sys.d.pkgsVersion.remove(info.pkgname);
		ConfigDatabase.getInstance().removeSecretKey(info.pkgname);
		ConfigDatabase.getInstance().removePending(info.pkgname);

		// The resource is dropped from the first list that holds it, checked in this order, with
		// the misc list tried last.
		if (Sys.d.bibleResources.remove(info)) return;
		if (Sys.d.dictResources.remove(info)) return;
		if (Sys.d.snotesResources.remove(info)) return;
		if (Sys.d.planResources.remove(info) || Sys.d.mapsResources.remove(info) || Sys.d.audioResources.remove(info)
				|| Sys.d.peoplesResources.remove(info) || Sys.d.bksintroResources.remove(info)) return;
		Sys.d.miscResources.remove(info);
	}
	
	private static void removeAssociated(AssociatedInfo info) {
		for (BaseInfo item: info.associatedInfo.values()) {
			remove(item);
		}
	}

	/**
	 * utility for reuse
	 */
	public String getKeyFromHeaders(Map<String,List<String>> headers) {
		// Names are trimmed and matched ignoring case, and the first value of each is taken. It
		// returns package:key as soon as both are seen, else null.
		String pkgname = null, key = null;
		if (headers != null) {
			for (String name: headers.keySet()) {
				if (name != null) {
					name = name.trim();
					if (name.equalsIgnoreCase("Resource")) {
						key = headers.get(name).get(0).trim();
					}
					if (name.equalsIgnoreCase("Package")) {					
						pkgname = headers.get(name).get(0).trim();
					}
				}
				if (pkgname != null && key != null) {
					return pkgname + ":" + key;
				}
			}
		}
		return null;
	}
}
