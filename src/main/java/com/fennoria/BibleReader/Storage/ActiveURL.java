package com.fennoria.BibleReader.Storage;

import android.text.format.Time;

import com.fennoria.BibleReader.Common.Tools.BookTools;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.UserRecord.DownloadStamp;
import com.fennoria.BibleReader.Net.Https.EZURLGet;

import java.util.List;
import java.util.Map;

/**
 * Builds signed request URLs and keeps the local clock calibrated to the server
 */
public class ActiveURL implements EZURLGet.OnHttpsResponseListener { 
	protected static final String REQUEST_PREFIX = System.getProperty("reader.request.prefix", "https://www.reader-service.example/androidBible/request.php?");
	protected boolean LONG_DATE_CODE_ENABLE;
	protected EZURLGet mSend = new EZURLGet(this);
	protected long mTimeDiff = 0;
	protected String mStamp = null;

	public ActiveURL() {
		super();
	}

	/**
	 * This method will generate package URL
	 * @param type
	 * @param pkg
	 * @return request URL
	 */
	public synchronized String getURL(String type, String pkg) {
		LONG_DATE_CODE_ENABLE = true;
		if (type == null) {
			return REQUEST_PREFIX+"&session="+System.currentTimeMillis();
		}
		if (mStamp == null) {
			mStamp = DownloadStamp.getSignature();
		}
		if (pkg == null)
			pkg = "androidBible";
		String url = REQUEST_PREFIX+"type="+type+"&uid=androidBible&pwd="+ genPassword(type, estimateServerTimeString(), pkg) + "&packageName="+pkg;
		if (type.equals("free") && mStamp != null)
			url += "&sid="+mStamp;
		Cat.v("ActiveURL", "url="+url);
		return url + "&session="+System.currentTimeMillis();
	}
	
	/**
	 * @return server time (GMT+8) as hhmm, prefixed with yyyyMMdd when LONG_DATE_CODE_ENABLE is set
	 */
	protected long estimateServerTimeString() {
		Time t = new Time();
		t.setToNow();
		t.set(t.toMillis(true) - mTimeDiff*1000L + (24*3600/3 - t.gmtoff)*1000L);
		t.normalize(true);
		Cat.v("ActiveURL", "time="+(t.hour*100+t.minute)+",timezone="+t.timezone+",gmtoffset="+t.gmtoff);
		return (LONG_DATE_CODE_ENABLE?(t.year*100000000L + (t.month+1)*1000000 + t.monthDay*10000):0)+t.hour*100+t.minute;
	}
	
	/**
	 * This method will make validation string
	 * @param type
	 * @param time It is gmtTime+8
	 * @param packageName
	 * @return first 8 digits of the MD5 hash
	 */
	protected String genPassword(String type, long time, String packageName) {
		String keyStr = ((packageName==null)?"":packageName) + (LONG_DATE_CODE_ENABLE?(time/10000*9981):"") + "" + (time%10000*9981) + ((type==null)?"":type);
		String key = SecretBox.genMD5(keyStr);
		Cat.v("ActiveURL", "time=" + time);
		Cat.v("ActiveURL", "keyValue=" + time);
		Cat.v("ActiveURL", "type=" + type +",pkg="+packageName);
		// keep only the decimal digits of the hash
		key = key.replaceAll("[a-f]", "") + "00000000";
		return key.substring(0, 8);
	}
	
	/**
	 * Sends a request to the server; the response is used to calibrate the time difference.
	 */
	public void synchronize() {
		mSend.get(REQUEST_PREFIX);
	}
	
	/**
	 * This method will calibrate different time between local time and server time.<br>
	 * @param response Server HTML Response Data
	 */
	public void synchronize(String response) {
		calibrate(response);
	}

	/**
	 * Stores the difference in seconds between local time and the given server time
	 * @param time server time in seconds, 0 is ignored
	 */
	private synchronized void diff(long time) {
		Time t = new Time();
		if (time == 0)
			return;
		t.setToNow();
		mTimeDiff = t.toMillis(true)/1000L - time;
		Cat.v("ActiveURL", "Time differenet="+mTimeDiff);
	}

	@Override
	public void onReceivedData(int statusCode, Map<String, List<String>> header,
			String originURL, long dataLength, long receivedLength, boolean isSuccess) {
	}
	@Override
	public void onReceivedString(int statusCode,
			Map<String, List<String>> header, String payloads) {
		if (payloads != null && payloads.contains("101 Wrong request"))
			calibrate(payloads);
	}
	
	private void calibrate(String payloads) {
		long lServerTime;
		try {
			lServerTime = Long.parseLong(BookTools.subString(payloads, "<meta http-equiv=\"Date\" content=\"", "\" />", false));
		} catch (NumberFormatException e) {
			lServerTime = 0;
		}
		diff(lServerTime);
	}

}
