/*
 * Checks installed reading resources and repairs the set. validateResources drops secret keys of
 * packages the purchaser no longer reports as valid, collects every invalid or outdated resource
 * into a package set and a display list, and deletes keys for stored packages that no resource
 * claims. removeInValidResources then uninstalls that set on a worker thread, sending progress
 * back through the handler. installDefaultResources installs the in-app bible and then the in-app
 * maps, driven by Installer callbacks into queueNotify. The two need-install flags start true and
 * are cleared only by validateResources, so running it first lets an already valid copy be
 * skipped.
 */
package com.fennoria.BibleReader.Guard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.fennoria.BibleReader.Common.DataType.JobQueue;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Storage.Installer;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.PlanInfo;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VerifyManager implements JobQueue<Installer.InstallStatus, Float>{
	private String mInvalidList;
	private Set<String> mInvalidPackages = new HashSet<String>();
	/**
	 * Parallel arrays: the id at index i is out of date when its version is below the number at
	 * the same index.
	 */
	final String[] EX_ID_SET = {"cuv", "bible_ntot"};
	final long[] EX_UPDATE_SET = {200806114908L, 120922190455L};
	
	private final String IN_APP_BIBLE_ID = "cuv";
	private final String IN_APP_MAPS_ID  = "bible_ntot";
	private final int IN_APP_BIBLE_RESID = R.raw.cuv;
	private final int IN_APP_MAPS_RESID  = R.raw.bible_ntot;
	private ProgressDialog mProgressDialog;
	private Installer mInstaller;
	private final Handler mHandler = new Handler();
	private boolean mNeedInstallInAppBible = true, mNeedInstallInAppMaps = true;
	
	/**
	 * Example: an info with id cuv and version 200806114907 matches index 0 and is below
	 * 200806114908, so this returns true; ids outside EX_ID_SET never expire.
	 */
	private boolean hasResourceExpired(BaseInfo info) {
		for (int i = 0; i < EX_ID_SET.length; i++) {
			if (info.id.equals(EX_ID_SET[i]) && info.version < EX_UPDATE_SET[i]) {
				return true;
			}
		}
		return false;
	}
	
	public boolean validateResources() {
		ConfigDatabase db = ConfigDatabase.getInstance();
		ArrayList<String> packages = db.queryAvailablePackages();
		boolean refresh = false;
		// With no purchaser this pass is skipped; otherwise each stored package whose status is
		// anything but the exact string Purchased Valid loses an existing key, and the resource
		// lists are reloaded so the checks below see the change.
		if (Sys.d.purchaser != null) {
			for (int i = packages.size() - 1; i >= 0; i--) {
				String pkgname = packages.get(i);
				if (!Sys.d.purchaser.status(pkgname).
						equals("Purchased Valid")) {
					if (db.querySecretKeyStatus(pkgname) == ConfigDatabase.KeyStatus.EXIST) {
						db.resetSecretKey(pkgname);
						refresh = true;
					}
				}
			}
		}
		
		if (refresh) {
			Sys.d.refreshResources();
		}
		// Results of an earlier call are cleared, so the list and set describe only this pass.
		mInvalidList = "";
		mInvalidPackages.clear();
		for (BaseInfo info : Sys.d.bibleResources) {
			// Each resource that claims a package removes it from packages; whatever remains at
			// the end has a stored entry but no resource.
			packages.remove(info.pkgname);
			if (!info.vailddir || !info.isValid() || hasResourceExpired(info)) {
				// An invalid in-app bible is left out of the report and mNeedInstallInAppBible
				// stays true, so installDefaultResources installs it again.
				if (!info.id.equals(IN_APP_BIBLE_ID)) {
					if (info.pkgname != null) {
						mInvalidPackages.add(info.pkgname);
					}
					mInvalidList += info.shortname + ", ";
				}
			} else if (IN_APP_BIBLE_ID.equals(info.id)) {
				mNeedInstallInAppBible = false;
			}
		}
		for (BaseInfo info : Sys.d.dictResources) {
			packages.remove(info.pkgname);
			if (!info.vailddir || !info.isValid() || hasResourceExpired(info)) {
				if (info.pkgname != null) {
					mInvalidPackages.add(info.pkgname);
				}
				mInvalidList += info.shortname + ", ";
			}
		}
		for (PlanInfo info : Sys.d.planResources) {
			packages.remove(info.pkgname);
			if (!(info.vailddir && info.isValid()) || hasResourceExpired(info)) {
				// Plans of type user are never added to the invalid set or list.
				if (!info.plantype.equals("user")) {
					if (info.pkgname != null) {
						mInvalidPackages.add(info.pkgname);
					}
					mInvalidList += info.shortname + ", ";
				}
			}
		}
		for (BaseInfo info : Sys.d.snotesResources) {
			packages.remove(info.pkgname);
			if (!(info.vailddir && info.isValid()) || hasResourceExpired(info)) {
				if (info.pkgname != null) {
					mInvalidPackages.add(info.pkgname);
				}
				mInvalidList += info.shortname + ", ";
			}
		}
		for (BaseInfo info : Sys.d.mapsResources) {
			packages.remove(info.pkgname);
			if (!info.vailddir || !info.isValid() || hasResourceExpired(info)) {
				if (IN_APP_MAPS_ID.equals(info.id) == false) {
					if (info.pkgname != null) {
						mInvalidPackages.add(info.pkgname);
					}
					mInvalidList += info.shortname + ", ";
				}
			} else if (IN_APP_MAPS_ID.equals(info.id)) {
				mNeedInstallInAppMaps = false;
			}
		}
		for (BaseInfo info : Sys.d.audioResources) {
			packages.remove(info.pkgname);
			if (!info.vailddir || !info.isValid() || hasResourceExpired(info)) {
				if (info.pkgname != null) {
					mInvalidPackages.add(info.pkgname);
				}
				mInvalidList += info.shortname + ", ";
			}
		}
		ArrayList<BaseInfo> infos = new ArrayList<BaseInfo>();
		infos.addAll(Sys.d.bksintroResources);
		infos.addAll(Sys.d.peoplesResources);
		infos.addAll(Sys.d.miscResources);
		for (BaseInfo info : infos) {
			// Example: pkgname a.b+c splits into a.b and c; c has no dot, so the entry is skipped
			// and its name is not taken out of packages. A name without a plus gives one part and
			// is always checked.
			String[] names = info.pkgname.split("\\+");
			// grouped package names are only checked when the last part carries a dot
			int group = names.length - 1;
			if (group > 0 && !names[group].contains(".")) {
				continue;
			}
			packages.remove(info.pkgname);
			if (!info.vailddir || !info.isValid() || hasResourceExpired(info)) {
				if (info.pkgname != null) {
					mInvalidPackages.add(info.pkgname);
				}
				mInvalidList += info.shortname + ", ";
			}
		}
		// Keys of stored packages matched by no resource are removed.
		for (String pkgname : packages) {
			db.removeSecretKey(pkgname);
		}
		if (mInvalidPackages.isEmpty()) {
			return true;
		}
		// Each set entry came with a name plus a comma and space, so the list ends with that
		// separator here; trimming two characters turns A, B, into A, B.
		mInvalidList = mInvalidList.substring(0, mInvalidList.length() - 2);
		return false;
	}
	
	public String getInvalidResourceList() {
		return mInvalidList;
	}

	public static interface RemoveCallback {
		public void postRemoval();
	}
	
	/**
	 * Nothing happens, and the callback is not called, when the last validateResources found no
	 * invalid package.
	 */
	public void removeInValidResources(
    		final Context context, final RemoveCallback callback) {
    	if (mInvalidPackages.isEmpty()) {
    		return;
    	}
    	final ProgressDialog dialog = ProgressDialog.show(context,
    			Sys.d.str(R.string.ed_reader_name), "", true,
    			false);
    	// Removal runs off the calling thread; dialog changes go through mHandler, which posts to
    	// the looper of the thread that built this object.
    	Thread t = new Thread() {
    		@Override
    		public void run() {
    			List<BaseInfo> infos = Sys.d.getGlobalResources();
    			for (BaseInfo info : infos) {
    				if (mInvalidPackages.contains(info.pkgname)) {
		    			String format = Sys.d.
		    					str(R.string.ed_verify_removing_format);
		    			String mesg = String.format(format, info.fullname, info.shortname);
	    				// The message is posted before Installer.remove, so the dialog names the
	    				// resource being removed.
	    				postUpdateProgressDialog(dialog, mesg, callback);
	    				Thread.yield();
		    			Installer.remove(info);
    				}
    			}
    			// A null message is the completion signal: it closes the dialog and runs the
    			// callback.
    			postUpdateProgressDialog(dialog, null, callback);
    		};
    	};
    	t.start();
    }
    
    private void postUpdateProgressDialog(
    		final ProgressDialog pdlg, final String msg, final RemoveCallback callback) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Any non-null text replaces the dialog message, wrapped in the colour from
				// ed_pdlg_font_color.
				if (msg == null) {
					pdlg.dismiss();
					if (callback != null) {
						callback.postRemoval();
					}
				} else {
					pdlg.setMessage(Html.fromHtml("<font color=\""
			            + Sys.d.str(R.string.ed_pdlg_font_color) + "\">"
						+ msg + "</font>"));
				}
			}
		});
    }
    
    public void installDefaultResources(Activity activity) {
    	mProgressDialog = new ProgressDialog(activity);
    	mProgressDialog.setTitle(R.string.ed_reader_name);
    	mProgressDialog.setMessage(Html.fromHtml("<font color=\""
            + Sys.d.str(R.string.ed_pdlg_font_color) + "\">"
    		+ Sys.d.str(R.string.ed_install_default_pkg)
    		+ "</font>"));
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.show();
    	// The installer reports back through queueNotify on this object; the chain starts with the
    	// bible.
    	mInstaller = new Installer(activity, this);
    	installDefaultPackage(IN_APP_BIBLE_ID);
    }
    
    /**
     * A true return from install means a job started and queueNotify will continue the chain; a
     * false return or a skipped step falls through to the maps step and finally closes the dialog.
     */
    private void installDefaultPackage(String id) {
    	if (mInstaller == null) {
    		return;
    	}
		if (mNeedInstallInAppBible && IN_APP_BIBLE_ID.equals(id)) {
			if (mInstaller.install(IN_APP_BIBLE_RESID)) {
				return;
			}
		}
		if (mNeedInstallInAppMaps) {
			if (mInstaller.install(IN_APP_MAPS_RESID)) {
				return;
			}
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
    
	@Override
	public void queueNotify(int msg, Installer.InstallStatus status, Float value) {
		// msg is the raw resource id that was installed. After the bible job, whatever its status,
		// the maps step runs; passing the maps id keeps the bible branch from running again.
		if (msg == IN_APP_BIBLE_RESID) {
			if (status == Installer.InstallStatus.FINISHED) {
				Sys.d.getBibleResources(true);
			}
			installDefaultPackage(IN_APP_MAPS_ID);
			return;
		} else if (msg == IN_APP_MAPS_RESID) {
			if (status == Installer.InstallStatus.FINISHED) {
				Sys.d.getMapsResources();
			}
		}
		// Reached after the maps job or any other id, ending the chain.
		mProgressDialog.dismiss();
		mProgressDialog = null;
	}
}
