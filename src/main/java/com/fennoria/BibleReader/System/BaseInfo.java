/*
 * Common metadata for an installable resource: identity, type tag, version, names and on-disk
 * location. It also tracks signature status, which counts as passed only for the package name
 * current at check time.
 */
package com.fennoria.BibleReader.System;

public class BaseInfo
{
	public static String BASIC = "Basic";
	public static String BIBLE = "Bible";
	public static String DICTIONARY = "Dictionary";
	public static String BOOKS_INTRO = "Books Introduction";
	public static String AUDIO = "Audio";
	public static String PLAN = "Plan";
	public static String MAPS = "Maps";
	public static String PEOPLES = "Peoples";
	public static String STUDY_NOTES = "Study notes";
	public static String MISC = "Miscellaneous";
	
	public final String id;
	public String type = BASIC;
	
	public long version;
	public String copyright;
	
	public String fullname;	
	public String shortname;
	
	private static final String VALID_SUFFIX = "#passed";
	private String valid = "Invalid";
	public String pkgname;
	
	public boolean vailddir = true;
	public String location = null;
	
	public BaseInfo(String id)
	{
		this.id = id;
	}
	
	public boolean isValid()
	{
		// True only when the stored marker equals pkgname plus the suffix. If pkgname changes
		// after setSignatureStatus, the check fails until the status is set again.
		return valid != null && valid.equals(pkgname + VALID_SUFFIX);
	}
	
	public void setSignatureStatus(boolean passed)
	{
		// pkgname must already be set, because the marker embeds it. A failed check stores the
		// bare package name, which never matches.
		valid = pkgname + (passed ? VALID_SUFFIX : "");
	}
	
	public void setResourceDirectory(String path)
	{
		// Keeps everything before the last slash, e.g. "/data/x/book.db" gives "/data/x". A path
		// with no slash makes lastIndexOf return -1, so substring throws.
		location = path.substring(0, path.lastIndexOf("/"));
	}
}
