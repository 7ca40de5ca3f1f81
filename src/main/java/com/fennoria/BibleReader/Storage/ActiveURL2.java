package com.fennoria.BibleReader.Storage;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.UserRecord.DownloadStamp;

/**
 * Builds signed request URLs with chapter and file name parameters
 */
public class ActiveURL2 extends ActiveURL { 
	protected static final String REQUEST_PREFIX2 = System.getProperty("reader.request.prefix", "https://www.reader-service.example/androidBible/request.php?");

	public ActiveURL2() {
		super();
	}

	/**
	 * This method will generate package URL
	 * @param type
	 * @param pkg
	 * @param chapter
	 * @param fileName
	 * @return request URL
	 */
	public synchronized String getURL(String type, String pkg, String chapter, String fileName) {
		LONG_DATE_CODE_ENABLE = true;
		if (type == null) {
			return REQUEST_PREFIX2+"&session="+System.currentTimeMillis();
		}
		if (mStamp == null) {
			mStamp = DownloadStamp.getSignature();
		}
		if (pkg == null)
			pkg = "androidBible";
		String url = REQUEST_PREFIX2+"type="+type+"&uid=androidBible&pwd="+ genPassword(type, estimateServerTimeString(), pkg) + "&packageName="+pkg +"&chapter="+chapter+"&fileName="+fileName;
		if (type.equals("free") && mStamp != null)
			url += "&sid="+mStamp;
		Cat.d("ActiveURL", "url="+url);
		return url + "&session="+System.currentTimeMillis();
	}
}
