/*
 * Keeps selected verse keys for up to two translations, one list each. add, remove and toggle
 * route a key by the translation name it starts with, testing the first translation before the
 * second. A list holds keys under one prefix only, the key without its last dot-separated part, so
 * adding a key under another prefix empties that list first. compose and getFirstKey sort the
 * lists in place by the numeric value of each part.
 */
package com.fennoria.BibleReader.eBible.Server;

import com.fennoria.BibleReader.eBible.Animater.ShareVerseComposer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VerseSelector {
	private ActionServer action;
	/**
	 * While true, add, remove and toggle change nothing and return false; clear() lifts it.
	 */
	private boolean blockInput = false;
	private ArrayList<String> view0VerseKeys = new ArrayList<String>();
	private ArrayList<String> view1VerseKeys = new ArrayList<String>();
	private String mTrans0, mTrans1;
	/**
	 * Prefix shared by each list's current keys; null after release() until the next add for that
	 * translation.
	 */
	private String mPrefix0, mPrefix1;
	
	public VerseSelector(ActionServer action) {
		this.action = action;
		release();
	}
	
	public void set1stBible(String trans) {
		mTrans0 = trans;
	}
	
	public void set2ndBible(String trans) {
		mTrans1 = trans;
	}
	
	public void release() {
		mTrans0 = mTrans1 = mPrefix0 = mPrefix1 = null;
		clear();
	}
	
	public void setInputBlock(boolean bb) {
		blockInput = bb;
	}
	
	/**
	 * Translations and prefixes are kept.
	 */
	public void clear() {
		blockInput = false;
		view0VerseKeys.clear();
		view1VerseKeys.clear();
	}
	
	public boolean isEmpty() {
		return (view0VerseKeys.isEmpty() && view1VerseKeys.isEmpty());
	}
	
	public boolean contains(String key) {
		return (view0VerseKeys.contains(key) || view1VerseKeys.contains(key));
	}
	
	public boolean add(String key) {
		if (blockInput) return false;
		if (mTrans0!=null&&key.startsWith(mTrans0)) {
			if (mPrefix0==null||key.startsWith(mPrefix0)==false) {
				// The key must contain a '.'; e.g. T.1.2.5 gives prefix T.1.2, and a later T.1.3.1
				// would empty the list.
				mPrefix0 = key.substring(0, key.lastIndexOf("."));
				view0VerseKeys.clear();
			}
			// A duplicate is skipped, yet the call still returns true.
			if (view0VerseKeys.contains(key)==false)
				view0VerseKeys.add(key);
			return true;
		}
		else if (mTrans1!=null&&key.startsWith(mTrans1)) {
			if (mPrefix1==null||key.startsWith(mPrefix1)==false) {
				mPrefix1 = key.substring(0, key.lastIndexOf("."));
				view1VerseKeys.clear();
			}
			if (view1VerseKeys.contains(key)==false)
				view1VerseKeys.add(key);
			return true;
		}
		return false;
	}
	
	public boolean remove(String key) {
		if (blockInput) return false;
		if (mTrans0!=null&&key.startsWith(mTrans0)) {
			return view0VerseKeys.remove(key);
		}
		else if (mTrans1!=null&&key.startsWith(mTrans1)) {
			return view1VerseKeys.remove(key);
		}
		return false;
	}
	
	public boolean toggle(String key) {
		if (blockInput) return false;
		if (mTrans0!=null&&key.startsWith(mTrans0)) {
			// add may first empty the list when the key's prefix differs.
			if (view0VerseKeys.contains(key)==false)
				return add(key);
			else
				return remove(key);
		}
		else if (mTrans1!=null&&key.startsWith(mTrans1)) {
			if (view1VerseKeys.contains(key)==false)
				return add(key);
			else
				return remove(key);
		}
		return false;
	}
	
	private class IndexComparator implements Comparator<String> {
		@Override
		public int compare(String key1, String key2) {
			return parsePattern(key1).compareTo(parsePattern(key2));
		}
		
		/**
		 * Makes a sortable string: each dot part drops any -range suffix and, if numeric, is
		 * zero-padded to three digits, so T.1.9 gives T001009 and sorts before T.1.10, which gives
		 * T001010.
		 */
		private String parsePattern(String key) {
			String[] indexes = key.split("\\.");
			String index = "";
			for (String idx:indexes) {
				// strip a range like 2-4 down to 2
				String clean = idx.split("-")[0];
				try {
					clean = String.format("%03d", Integer.parseInt(clean));
				} catch (NumberFormatException e) {
					// not a number, keep the part as it is
				}
				index += clean;
			}
			return index;
		}
	}

	/**
	 * prefix needs at least four dot parts; a list joins the result only if its first key starts
	 * with its translation plus the prefix's second and third parts.
	 */
	public String compose(String prefix) {
		String[] index = prefix.split("\\.");
		if(index.length < 4)
			return null;

		String result = "";
		ShareVerseComposer composer = new ShareVerseComposer(action);
		
		if (mTrans0!=null&&!view0VerseKeys.isEmpty()&&view0VerseKeys.get(0).startsWith(mTrans0 + "." + index[1] + "." + index[2])) {
			Collections.sort(view0VerseKeys, new IndexComparator());
			result += composer.composeHighlight(view0VerseKeys);
		}
		if (mTrans1!=null&&!view1VerseKeys.isEmpty()&&view1VerseKeys.get(0).startsWith(mTrans1 + "." + index[1] + "." + index[2])) {
			Collections.sort(view1VerseKeys, new IndexComparator());
			result += composer.composeHighlight(view1VerseKeys);
		}
		return (result.length()==0) ? null : result;
	}
	
	public String[] getAllSelectedKeys() {
		ArrayList<String> allKeys = new ArrayList<String>();
		allKeys.addAll(view0VerseKeys);
		allKeys.addAll(view1VerseKeys);
		return allKeys.toArray(new String[allKeys.size()]);
	}
	
	/**
	 * Sorts in place; view 1 is used only when view 0 is empty.
	 */
	public String getFirstKey() {
		if (!view0VerseKeys.isEmpty()) {
			Collections.sort(view0VerseKeys, new IndexComparator());
			return view0VerseKeys.get(0);
		}
		else if (!view1VerseKeys.isEmpty()) {
			Collections.sort(view1VerseKeys, new IndexComparator());
			return view1VerseKeys.get(0);
		}
		return null;
	}
}
