/*
 * Builds absolute folder paths under the app's external files directory: each getter appends a
 * fixed folder name and an optional subfolder, then checkFolderExists confirms or creates the
 * folder. setContext must run before any getter, because with no context every getter returns
 * null. A getter also returns null when external storage is unavailable, or when the folder is
 * missing and doCreate is false or creation fails. getCachePath first moves the old cache folder
 * to its new name, so earlier cached data is kept.
 */
package com.fennoria.BibleReader.System;

import android.content.Context;

import java.io.File;

public class PathDefs {

	/**
	 * Static for the whole process; only the first non-null context passed to setContext is kept
	 * and later ones are ignored.
	 */
	private static Context sContext;

	public static void setContext(Context ctx) {

		if (sContext == null) {
			sContext = ctx;
		}
	}

	/**
	 * Folder names relative to the external files directory, each starting with a slash so plain
	 * concatenation forms a valid path.
	 */
	public static final String SaveParentFolder 		= "/save";
	public static final String DebugParentFolder 		= "/debug";
	public static final String CacheParentFolder 		= "/.cache";
	public static final String OldCacheParentFolder 	= "/cache";
	public static final String BiblesParentFolder 		= "/bibles";
	public static final String DictsParentFolder 		= "/dicts";
	public static final String MapsParentFolder 		= "/maps";
	public static final String PeoplesParentFolder 		= "/peoples";
	public static final String BooksIntroParentFolder 	= "/intro";
	public static final String MiscellaneousParentFolder= "/misc";
	public static final String SNotesParentFolder 		= "/study";
	public static final String PlansParentFolder 		= "/plans";
	public static final String ArchivesFolder 			= "/archives";
	public static final String UserParentFolder 		= "/user";
	public static final String AudioParentFolder 		= "/audio";
	public static final String MasterParentFolder 		= "";

	/**
	 * Subfolder names meant to be passed to getCachePath.
	 */
	public static final String CACHE_PHOTOS 	= "photos";
	public static final String CACHE_ADS 		= "ads";
	public static final String CACHE_INFO 		= "info";
	 
	public static String getMasterPath(boolean doCreate) {

		return checkFolderExists(MasterParentFolder, doCreate);
	}
	public static String getSavePath(boolean doCreate) {

		return checkFolderExists(SaveParentFolder, doCreate);
	}
	public static String getDebugPath(boolean doCreate) {

		return checkFolderExists(DebugParentFolder, doCreate);
	}
	public static String getCachePath(String subFolder, boolean doCreate) {

		//---------
		// Rename the old cache folder, because the folder name is changed.
		//---------
		updateFolder(OldCacheParentFolder, CacheParentFolder);

		// With subFolder "photos" this checks "<external>/.cache/photos"; with null it checks
		// "<external>/.cache" itself.
		return checkFolderExists(CacheParentFolder + ((subFolder == null)? "" : ("/" + subFolder)), doCreate);
	}
	public static String getBiblePath(String subFolder, boolean doCreate) {

		return checkFolderExists(BiblesParentFolder + ((subFolder == null)? "" : ("/" + subFolder)), doCreate);
	}
	public static String getDictionaryPath(String subFolder, boolean doCreate) {

		return checkFolderExists(DictsParentFolder + ((subFolder == null)? "" : ("/" + subFolder)), doCreate);
	}
	public static String getStudyNotesPath(String subFolder, boolean doCreate) {

		return checkFolderExists(SNotesParentFolder + ((subFolder == null)? "" : ("/" + subFolder)), doCreate);
	}
	public static String getPlansPath(String subFolder, boolean doCreate) {

		return checkFolderExists(PlansParentFolder + ((subFolder == null)? "" : ("/" + subFolder)), doCreate);
	}
	public static String getMapsPath(String subFolder, boolean doCreate) {

		return checkFolderExists(MapsParentFolder + ((subFolder == null)? "" : ("/" + subFolder)), doCreate);
	}
	/**
	 * The "/res" suffix is added only when subFolder is non-null: ("a", true) gives
	 * "/peoples/a/res", while (null, true) gives just "/peoples".
	 */
	public static String getPeoplesPath(String subFolder, boolean showResFolder, boolean doCreate) {

		return checkFolderExists(PeoplesParentFolder + 
				((subFolder == null)? "" : ("/" + subFolder + (showResFolder? "/res" : ""))), doCreate);
	}
	public static String getBooksIntroPath(String subFolder, boolean showResFolder, boolean doCreate) {

		return checkFolderExists(BooksIntroParentFolder + 
				((subFolder == null)? "" : ("/" + subFolder + (showResFolder? "/res" : ""))), doCreate);
	}
	public static String getMiscellaneousPath(String subFolder, boolean showResFolder, boolean doCreate) {

		return checkFolderExists(MiscellaneousParentFolder +
				((subFolder == null)? "" : ("/" + subFolder + (showResFolder? "/res" : ""))), doCreate);
	}
	public static String getAudioPath(String subFolder, boolean doCreate) {

		return checkFolderExists(AudioParentFolder + ((subFolder == null)? "" : ("/" + subFolder)), doCreate);
	}
	public static String getUserPath(boolean doCreate) {

		return checkFolderExists(UserParentFolder, doCreate);
	}
	/**
	 * Always asks for creation, so it returns null only when the context or external storage is
	 * missing or mkdirs fails.
	 */
	public static String getArchPath() {

		return checkFolderExists(ArchivesFolder, true);
	}

	/**
	 * Rename a folder from the old location to the new location, if the new one does not exist yet.
	 * @param oldPathName
	 * @param newPathName
	 */
	private static void updateFolder(String oldPathName, String newPathName) {

		if (sContext == null) {
			return;
		}

		File parentFolder = sContext.getExternalFilesDir(null);
		if (parentFolder == null) {
			return;
		}

		File oldFolder = new File(parentFolder + oldPathName);
		File newFolder = new File(parentFolder + newPathName);

		// Runs on every getCachePath call but acts only once: after a successful rename the old
		// folder is gone. If the new folder already exists, the old one is left in place.
		if (oldFolder.exists() && oldFolder.isDirectory() && !newFolder.exists()) {
			oldFolder.renameTo(newFolder);
		}
	}
	private static String checkFolderExists(String fullPathName, boolean doCreate) {

		if (sContext != null) {
			File folder = sContext.getExternalFilesDir(null);
			if (folder != null) {
				String pathName = folder + fullPathName;
				File file = new File(pathName);
				// mkdirs is tried only when the path is not already a directory and doCreate is
				// true; a plain file with that name makes mkdirs fail, so null is returned.
				if (file.exists() && file.isDirectory() || (doCreate && file.mkdirs())) {
					return pathName;
				}
			}
		}
		return null;
	}
}
