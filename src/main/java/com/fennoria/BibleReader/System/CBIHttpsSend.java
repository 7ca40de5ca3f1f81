/*
 * HTTPS GET and download client that builds request URLs through an ActiveURL. Before results
 * reach the listener, it strips a leading "<head>…</head>" block from each response and feeds it
 * to ActiveURL.synchronize. A "104 Wrong password" reply triggers one automatic repeat of the same
 * request.
 */
package com.fennoria.BibleReader.System;

import com.fennoria.BibleReader.Common.Tools.BookTools;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Net.Https.EZURLGet;
import com.fennoria.BibleReader.Storage.ActiveURL;

import java.util.List;
import java.util.Map;

public class CBIHttpsSend extends EZURLGet {
    /**
     * Allows a single retry, and every public request re-arms it.
     */
    private boolean mRetry = true;
    private String mPkg;
    /**
     * Null marks a string request; a name marks a file download, and it also selects the retry
     * path and the delivery callback.
     */
    private String mFilename;
    private ActiveURL mURL;
    private String mType;

    public CBIHttpsSend(EZURLGet.OnHttpsResponseListener listener, ActiveURL  url) {
        super(listener);
        mURL = url;
    }

    /**
     * Re-arms the retry and clears mFilename so the response is delivered as a string.
     */
    public void CBIget(String fullname, String purl) {
        mRetry = true;
        mType = fullname;
        mPkg = purl;
        mFilename = null;
        get(mURL.getURL(mType, mPkg));
    }

    public void CBIdownload(String fullname, String purl, String filename) {
        mRetry = true;
        mType = fullname;
        mPkg = purl;
        mFilename = filename;
        String path = mURL.getURL(mType, mPkg);
        Cat.v("CBIHttpsSend", "download path="+path);
        download(path, mFilename);
    }

    /**
     * A null body is passed on unchanged. Otherwise the header is removed by its length, on the
     * assumption that it starts the contents.
     */
    @Override
    protected void postReceivedString(int code, Map<String, List<String>> responseHeaders, String contents) {
        if(contents == null)
        {
            super.postReceivedString(code, responseHeaders, null);
            return;
        }

        String header = BookTools.subString(contents, "<head>", "</head>\n", true);
        if(header != null)
            mURL.synchronize(header);

        if(header != null)
            contents = contents.substring(header.length());

        Cat.v("CBIHttpsSend", "retry="+(mRetry ? "zero": "again") +
                ",fmt="+(mFilename == null ? "string": "data") +
                ",content="+contents);

        // The retry rebuilds the URL through mURL.getURL after synchronize has seen the new
        // header. mRetry is cleared only after the repeat call, because CBIget and CBIdownload
        // reset it to true; clearing it first would allow endless retries.
        if(contents.contains("104 Wrong password") && mRetry)
        {
            if(mFilename == null)
                CBIget(mType, mPkg);
            else
                CBIdownload(mType, mPkg, mFilename);
            mRetry = false;
        }
        else
        {
            if(mFilename == null)
                super.postReceivedString(code, responseHeaders, contents);
            else
                super.postReceivedData(code, responseHeaders, mFilename, 0L, -1L, true);
        }
    }
}
