/*
 * Unpacks a zip archive into a destination directory on an AsyncTask, can delete the archive
 * afterwards, and reports the outcome through a JobQueue. The second constructor first copies a
 * raw resource into filePath; if that copy fails the file name becomes null and unzip returns
 * false without starting any work. setQueue must be called before unzip so that onPostExecute has
 * a queue to notify. Each entry's target path is checked to lie inside the destination before
 * anything is written to it.
 */
package com.fennoria.BibleReader.Common.Tools;

import android.content.Context;
import android.os.AsyncTask;

import com.fennoria.BibleReader.Common.DataType.JobQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZipper {
	private String mFileName;
	private String mFilePath;
	private String mDestinationPath;
	/**
	 * Receives the result on the UI thread when the task finishes; if it is null, no one is
	 * notified.
	 */
	private JobQueue<Boolean, Integer> mQueue;
	private final String TAG = "UnZipper";
	/**
	 * Set by unzip and read on the background thread to decide whether the archive file is deleted
	 * after extraction, whether it succeeds or fails.
	 */
	private boolean mRemoval=false;

	public UnZipper(String fileName, String filePath, String targetPath) {
		mFileName = fileName;
		mFilePath = filePath;
		mDestinationPath = targetPath;
	}

	public UnZipper(Context context, int fromRawID, String filePath, String targetPath) {
		// For example, raw ID 42 gives the file name "buildin42.packed", which is written into
		// filePath.
		mFileName = "buildin" + fromRawID + ".packed";
		mFilePath = filePath;
		mDestinationPath = targetPath;

		BufferedInputStream bis = null;
		BufferedOutputStream fos = null;
		try {
			byte data[] = new byte[16384]; // 16kb buffer
			int count;
			bis = new BufferedInputStream(context.getResources().openRawResource(fromRawID));
			fos = new BufferedOutputStream(new FileOutputStream(mFilePath + "/" + mFileName));

			while ((count = bis.read(data)) != -1) {
				fos.write(data, 0, count);
			}
			fos.flush();
		} catch (FileNotFoundException e) {
			// A null name marks a failed copy; unzip checks for it and refuses to start.
			mFileName = null;
		} catch (IOException e) {
			mFileName = null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {

				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {

				}
			}
		}
	}

	public void setQueue(JobQueue<Boolean, Integer> queue) {
		mQueue = queue;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getDestinationPath() {
		return mDestinationPath;
	}

	/**
	 * A true result only means the task was started; the extraction result arrives later through
	 * the queue.
	 */
	public boolean unzip(boolean removal) {
		mRemoval = removal & true;
		if (mFileName == null) {
			return false;
		}
		String zip = mFilePath + "/" + mFileName;

		Cat.d(TAG, "unzipping " + mFileName + " to " + mDestinationPath);
		new UnZipTask().executeTask(zip, mDestinationPath);
		return true;
	}

	private class UnZipTask extends AsyncTask<String, Void, Boolean> {
		
		public AsyncTask<String, Void, Boolean> executeTask(String ...params) {
			// Below API 11 plain execute is used; from API 11 on the thread-pool executor is used,
			// so several extractions can run at the same time.
			if(android.os.Build.VERSION.SDK_INT<11) {
				return super.execute(params);
			}
			else {
				return super.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			}
		}
		

		@SuppressWarnings("rawtypes")
		@Override
		protected Boolean doInBackground(String... params) {
			String zipname = params[0];
			String location = params[1];
			File archive = new File(zipname);
			try {
				ZipFile zipfile = new ZipFile(archive);
				try {
					for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
						unzipEntry(zipfile, (ZipEntry) e.nextElement(), location);
					}
				} finally {
					try {
						zipfile.close();
					} catch (IOException e) {
					}
				}
			} catch (Exception e) {
				// Any exception aborts the remaining entries, including the IOException from
				// resolveEntry and the RuntimeException from createDir; files already extracted
				// stay on disk.
				Cat.e(TAG, "Error while extracting file " + archive, e);
				if(mRemoval){
					File dataFile = new File(mFilePath + "/" + mFileName);
					dataFile.delete();
				}
				return false;
			}
			if(mRemoval){
				File dataFile = new File(mFilePath + "/" + mFileName);
				dataFile.delete();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The boolean result is passed as the middle argument, with 0 in the other two.
			if (mQueue != null)
				mQueue.queueNotify(0, result, 0);
		}

		@SuppressWarnings("unused")
		private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
			if (entry.isDirectory()) {
				// Directory entries go through the same containment check as files.
				createDir(resolveEntry(outputDir, entry.getName().replace("\\", "/")));
				return;
			}

			// Normalize backslash separators in entry names to forward slashes
			String filename = entry.getName();
			filename = filename.replace("\\", "/");
			File outputFile = resolveEntry(outputDir, filename);
			// Parent folders are created on demand because an archive need not list directory
			// entries before the files inside them.
			if (!outputFile.getParentFile().exists()) {
				createDir(outputFile.getParentFile());
			}

			BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

			try {
				byte data[] = new byte[16384]; // 16kb buffer
				int count;
				while ((count = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, count);
				}
				outputStream.flush();
			} finally {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		private File resolveEntry(String outputDir, String name) throws IOException {
			// Canonical paths resolve ".." and symlinks before the comparison. For example, with
			// outputDir /data/x and name "../y", the target resolves to /data/y, which does not
			// start with "/data/x/", so the entry is rejected.
			String basePath = new File(outputDir).getCanonicalPath();
			File target = new File(outputDir, name);
			String targetPath = target.getCanonicalPath();
			// Adding the separator stops a sibling such as /data/xy from matching the base
			// /data/x.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
				throw new IOException("Entry is outside of the target dir: " + name);
			}
			return target;
		}

		private void createDir(File dir) {
			if (dir.exists()) {
				return;
			}
			// mkdirs returns false on failure, which is turned into an unchecked exception that
			// doInBackground's catch turns into a false result.
			if (!dir.mkdirs()) {
				throw new RuntimeException("Can not create dir " + dir);
			}
		}

	}
}
