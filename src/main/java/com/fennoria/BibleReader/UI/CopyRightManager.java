package com.fennoria.BibleReader.UI;

import com.fennoria.BibleReader.R;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.PlanInfo;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;

public class CopyRightManager {
	/**
	 * Package name of each row, used only to find where a new entry of the same package belongs.
	 */
	private ArrayList<String> mPkg;
	private ArrayList<String> mName;
	private ArrayList<String> mCopyRight;
	
	public CopyRightManager(){
		mPkg = new ArrayList<String>();
		mName = new ArrayList<String>();
		mCopyRight = new ArrayList<String>();
	}
	
	public int getCount() {
		return mName.size();
	}
	
	/**
	 * An out-of-range position gives an empty string instead of throwing.
	 */
	public String getName(int position) {
	    if ((position < 0) || (position >= mName.size())) {
	        return "";
	    } else {
	        return mName.get(position);
	    }
	}
	
	public String getCopyRight(int position) {
	    if ((position < 0) || (position >= mCopyRight.size())) {
	        return "";
	    } else {
	        // A notice may hold a backslash followed by n as literal text; it becomes a real line
	        // break here, when read.
	        return mCopyRight.get(position).replace("\\n", "\n");
	    }
	}

	public void refresh() {
		mPkg.clear();
		mName.clear();
		mCopyRight.clear();
		
		// The app entry stays at position 0, because updateInfo only inserts after an existing
		// entry or at the end.
		updateAppCopyRight();
		for (int i = 0; i < Sys.instance.bibleResources.size(); i++) {
			updateInfo(Sys.instance.bibleResources.get(i));
		}
		for (int i = 0; i < Sys.instance.dictResources.size(); i++) {
			updateInfo(Sys.instance.dictResources.get(i));
		}
		for (int i = 0; i < Sys.instance.snotesResources.size(); i++) {
			updateInfo(Sys.instance.snotesResources.get(i));
		}
		for (int i = 0; i < Sys.instance.mapsResources.size(); i++) {
			updateInfo(Sys.instance.mapsResources.get(i));
		}
		for (int i = 0; i < Sys.instance.audioResources.size(); i++) {
			updateInfo(Sys.instance.audioResources.get(i));
		}
		for (int i = 0; i < Sys.instance.planResources.size(); i++) {
			PlanInfo info = Sys.instance.planResources.get(i);
			if (info.plantype.equals("user") == false) {
				updateInfo(info);
			}
		}
	}
	
	private void updateAppCopyRight() {
        BaseInfo info = new BaseInfo("biblereader");
        info.pkgname = "com.fennoria.BibleReader";
        info.shortname = Sys.instance.str(R.string.ed_reader_name);
        info.fullname = Sys.instance.str(R.string.ed_reader_fullname);
        info.copyright = "VERSION " + Sys.instance.str(R.string.ed_reader_version) +
                         "\n" + Sys.instance.str(R.string.ed_reader_copyright);
        updateInfo(info);
	}
	
	private void updateInfo(BaseInfo info) {
		// No notice, an empty one, or "N/A" means the resource gets no row.
		if ((info.copyright == null) || (info.copyright.equals("")) || (info.copyright.equals("N/A"))) {
		    return;
		}
		String pkgName = info.pkgname;
		// Place right after the first entry of the same package, or append
		int index = mPkg.indexOf(pkgName);
		if (index == -1) {
			index = mPkg.size();
		} else {
			index++;
		}
		mPkg.add(index, pkgName);
		mName.add(index, info.fullname);
		if (info.copyright != null) {
			mCopyRight.add(index, info.copyright);
		}
	}

}
