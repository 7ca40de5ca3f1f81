package com.fennoria.BibleReader.Common.Tools;

import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTools {
	/**
	 * Copies the tree under source into target, creating folders as needed. A null filter copies
	 * everything; with overwrite false, files already in target are kept. False on the first
	 * failure.
	 */
	public static boolean copyDirectory(File source, File target, FileFilter filter, boolean overwrite) {
		if (!target.isDirectory() && !target.mkdirs()) return false;
		File[] files = source.listFiles(filter);
		if (files == null) return false;
		for (File f : files) {
			File to = new File(target, f.getName());
			if (f.isDirectory()) {
				if (!copyDirectory(f, to, filter, overwrite)) return false;
			} else if (overwrite || !to.exists()) {
				if (!copyFile(f, to)) return false;
			}
		}
		return true;
	}

	private static boolean copyFile(File from, File to) {
		byte[] buffer = new byte[16384];
		int count;
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Deletes everything under folder, and folder itself when removeSelf is true.
	 */
	public static void removeDirectory(File folder, boolean removeSelf) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				removeDirectory(f, true);
			}
		}
		if (removeSelf) folder.delete();
	}

	public static void removeDirectory(String path) {
		removeDirectory(new File(path), true);
	}

	// Bytes this app may still write on the volume that holds path.
	public static long getFreeDiskSize(String path) {
		return new StatFs(path).getAvailableBytes();
	}

	// Bytes in use on the volume that holds path.
	public static long getUsedDiskSize(String path) {
		StatFs stat = new StatFs(path);
		return stat.getTotalBytes() - stat.getFreeBytes();
	}
}
