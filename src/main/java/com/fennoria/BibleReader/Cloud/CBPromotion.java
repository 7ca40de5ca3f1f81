package com.fennoria.BibleReader.Cloud;

import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Net.Https.EZURLGet;
import com.fennoria.BibleReader.Net.Https.EZURLPost;
import com.fennoria.BibleReader.System.PathDefs;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Promotion rows for the main menu banner, each "image TAB title TAB URL". The rows and their
 * version are kept in ConfigDatabase and the images in the "ads" cache. refresh posts the kept
 * version to <base>/promotions; a reply "1000 ..." carries the new version line and the rows,
 * any other code leaves them as they are.
 */
public class CBPromotion implements EZURLGet.OnHttpsResponseListener {
	//---------------------------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------------------------
	public static final CBPromotion instance = new CBPromotion();

	private final ArrayList<String[]> mRows = new ArrayList<String[]>();
	private int mIndex = 0;
	private boolean mReady = false;
	private boolean mBusy = false;
	private EZURLPost mPoster;
	private EZURLGet mImages;

	//---------------------------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------------------------
	/** Loads the kept rows; ready even when there are none, so refresh can fetch them. */
	public void makeItReady() {
		setRows(ConfigDatabase.getInstance().querySetting(ConfigDatabase.SETTING_TYPE_PROMOTIONS_ARRAY));
		mReady = true;
	}

	public boolean isReady() {
		return mReady;
	}

	/** Must be called on a thread with a looper (the UI thread): replies come back to it. */
	public void refresh() {
		if (mBusy)
			return;
		mBusy = true;
		if (mPoster == null) {
			mPoster = new EZURLPost();
			mImages = new EZURLGet(this);
		}
		String version = ConfigDatabase.getInstance().querySetting(ConfigDatabase.SETTING_TYPE_PROMOTIONS_VERSION);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("version", version == null ? "" : version);

		mPoster.connect(CBCloud.address("promotions"), fields, new EZURLPost.PostResponse() {
			public void onResponse(int httpCode, Map<String, List<String>> map, byte[] data) {
				// Only a success reply comes on the UI thread; a failure just ends the refresh.
				if (httpCode == 200 && data != null) {
					String[] reply = new String(data, Charset.forName("UTF-8")).split("\n", 3);
					if (reply.length == 3 && reply[0].startsWith("1000 ")) {
						ConfigDatabase.getInstance().insertSetting(ConfigDatabase.SETTING_TYPE_PROMOTIONS_VERSION, reply[1]);
						ConfigDatabase.getInstance().insertSetting(ConfigDatabase.SETTING_TYPE_PROMOTIONS_ARRAY, reply[2]);
						setRows(reply[2]);
					}
					// Images still missing are fetched; a row shows once its image is there.
					String path = PathDefs.getCachePath(PathDefs.CACHE_ADS, true);
					for (String[] row : mRows) {
						if (path != null && !new File(path, row[0]).exists())
							mImages.download(CBCloud.address("ads/" + row[0]), path + "/" + row[0]);
					}
				}
				mBusy = false;
			}
		});
	}

	/** The next row whose image is in the cache, in turn; null when there is none. */
	public String[] next() {
		String path = PathDefs.getCachePath(PathDefs.CACHE_ADS, false);
		for (int i = 0; path != null && i < mRows.size(); i++) {
			String[] row = mRows.get(mIndex);
			mIndex = (mIndex + 1) % mRows.size();
			if (new File(path, row[0]).exists())
				return row;
		}
		return null;
	}

	private void setRows(String text) {
		mRows.clear();
		mIndex = 0;
		if (text == null)
			return;
		for (String line : text.split("\n")) {
			String[] row = line.split("\t");
			if (row.length == 3)
				mRows.add(row);
		}
	}

	//---------------------------------------------------------------------------------------------
	// EZURLGet.OnHttpsResponseListener: next() looks for the files themselves
	//---------------------------------------------------------------------------------------------
	@Override
	public void onReceivedData(int httpResponseCode, Map<String, List<String>> statusMap,
			String filePath, long downloadedSize, long sizeInfo, boolean isFinished) { }

	@Override
	public void onReceivedString(int httpResponseCode, Map<String, List<String>> statusMap, String returnValue) { }
}
