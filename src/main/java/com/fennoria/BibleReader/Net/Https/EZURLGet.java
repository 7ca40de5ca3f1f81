/*
 * Runs HTTP or HTTPS GET requests on background threads and reports to a listener through a
 * Handler, so callbacks run on the thread that built the instance. get reads the whole body as
 * text for onReceivedString. download streams the body into a .part file, reports progress and
 * completion through onReceivedData, then renames the file into place. Text requests wait on the
 * isBusy flag so they run one at a time. Downloads publish their connection in mConnection so
 * shutdownConnection can cut them off from another thread.
 */
package com.fennoria.BibleReader.Net.Https;

import android.os.Handler;

import com.fennoria.BibleReader.Common.Tools.Cat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class EZURLGet {
	/**
	 * Set by tryAcquire and cleared by the text-request thread; only text requests check it.
	 */
	private volatile boolean isBusy = false;
	private Handler mHandler;
	private EZURLGet.OnHttpsResponseListener mListener;
	final private int RESPONSE_CODE_UNKNOWN_ERR = -2;
	/**
	 * Written by the download thread and read by shutdownConnection; volatile so the other thread
	 * sees the latest connection.
	 */
	private volatile HttpURLConnection mConnection;

	public EZURLGet(EZURLGet.OnHttpsResponseListener l) {
		// The no-argument Handler binds to the calling thread's Looper, so the instance must be
		// created on a thread that has one.
		mHandler = new Handler();
		mListener = l;
	}

	/**
	 * Stops the running download: its read fails, so it ends as an error. The disconnect runs on a
	 * new thread, as EZURLPost's kill does.
	 */
	public void shutdownConnection() {
		// Read once into a local so the null check and the disconnect act on the same connection
		// even if a new download replaces the field.
		final HttpURLConnection connection = mConnection;
		if (connection != null) {
			new Thread() {
				public void run() {
					connection.disconnect();
				}
			}.start();
		}
	}

	/**
	 * Synchronized so the test and the set happen together: of two threads arriving at once, only
	 * one gets true.
	 */
	private synchronized boolean tryAcquire() {
		if (isBusy)
			return false;
		isBusy = true;
		return true;
	}

	public void get(String url) {
		get(url, null);
	}
	
	public void download(String url, String fileToWriteTo) {
		download(url, null, fileToWriteTo);
	}

	public void get(String url, String refer) {
		connect(url, refer);
	}
	
	public void download(String url, String refer, String fileToWriteTo) {
		connect(url, refer, fileToWriteTo);
	}

	protected void postReceivedData(final int returnCode, final Map<String, List<String>> statusMap,
            final String filePath, final long numReadBytes, final long totalBytes, final boolean isCompleted) {
        mHandler.post(new Runnable() {
            public void run() {
            	mListener.onReceivedData(returnCode, statusMap, filePath, numReadBytes, totalBytes, isCompleted);
            }
        });
    }
	
	protected void postReceivedString(final int returnCode,
			final Map<String, List<String>> statusMap,
			final String returnValue) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onReceivedString(returnCode, statusMap, returnValue);
			}
		});
	}

	/**
	 * Returns an unconnected request, or null when the URL is malformed or cannot be opened.
	 * Nothing goes over the network until the caller asks for the response code.
	 */
	private HttpURLConnection startConnection(String url, String refer, boolean isCustomSSL) {
		HttpURLConnection connection = null;
		try {
			URL url2 = new URL(url);
			// Both callers pass false for custom SSL, so https requests use the default trust
			// managers.
			if (url.startsWith("https://"))
				connection = EZHttpsUtils.openConnection(url2, isCustomSSL);
			else
				connection = (HttpURLConnection) url2.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Cat.d("HttpsGet", "stop at 1:" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (connection == null)
			return null;

		if (refer != null)
			connection.addRequestProperty("REFERER", refer);
		connection.setInstanceFollowRedirects(true);
		connection.setUseCaches(false);
		// A read that waits 10 seconds for data fails with a timeout, which each caller handles as
		// an error.
		connection.setReadTimeout(10000);
		return connection;
	}

	/**
	 * Always returns true; the result arrives later through onReceivedString.
	 */
	private boolean connect(final String url, final String refer) {
        new Thread() {
        	public void run() {
        		// Polls every 100 ms until no other text request holds the flag. An interrupt
        		// abandons the request without any callback.
        		while (!tryAcquire()) {
            		try {
            			Thread.sleep(100);
            		} catch (InterruptedException e) {
            			return;
            		}
            	}
        		
        		String returnValue = null;
                int rc = RESPONSE_CODE_UNKNOWN_ERR;
                Map<String, List<String>> statusMap = null;
                try {
	                Cat.v("HttpsGet", "https start request");
	                HttpURLConnection connection = null;
	                try {
	                	// getResponseCode sends the request and blocks for the status. If it
	                	// throws, rc stays -2 and the read below meets the failure.
	                	connection = startConnection(url, refer,false);
		                if (connection != null)
		                	rc = connection.getResponseCode();
	                } catch (Exception e) {
	                	e.printStackTrace();
	                	Cat.v("HttpsGet", "https stop request normally");
	                }
	                
	                // Only reached when startConnection returned null, for example on a malformed
	                // URL.
	                if (connection == null) {
	                	returnValue = null;
	                	rc = RESPONSE_CODE_UNKNOWN_ERR;
	                    postReceivedString(rc, statusMap, returnValue);
	                    isBusy = false;
	                    return;
	                }
	                
	                statusMap = connection.getHeaderFields();
	    			
	    			BufferedReader in = null;
	    			// For a 404 reply getInputStream throws, so the listener gets rc 404 with a
	    			// null string.
	    			try {
	    				in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    				String inputLine;
	    				String value = "";
	    				// readLine drops line breaks, so a body of the lines "a" and "b" arrives
	    				// as "ab".
	    				while ((inputLine = in.readLine()) != null) {
	    					value += inputLine;
	    				}
	    				returnValue = value;
	    			} catch (IOException e) {
	    				Cat.v("GEN", "error2");
	    			} finally {
	    				if (in != null) {
	    					try {
	    						in.close();
	    					} catch (IOException e) {}
	    				}
	    				connection.disconnect();
	    			}
                } catch (Exception e) {
                	Cat.e("HttpsGet", "https stop request abnormally with error:" + e.toString());
                	returnValue = null;
                }
                
                // Cleared before posting, so a get started from the callback does not wait on this
                // one.
                isBusy = false;
                postReceivedString(rc, statusMap, returnValue);
        	}
        }.start();
        return true;
    }
	
	/**
	 * Does not take the busy flag. Data goes to fileToWriteTo plus ".part", so an incomplete file
	 * never sits under the final name.
	 */
	private void connect(final String url, final String refer, final String fileToWriteTo) {
		new Thread() {
			public void run() {
				long sizeInfo = -1;
				long downloadedSize = 0;
				BufferedOutputStream out = null;
				BufferedInputStream in = null;
				
				HttpURLConnection urlConnection = null;
				
				int rc = RESPONSE_CODE_UNKNOWN_ERR;
				try {
	                try {
	                	// Stored before any network work, so shutdownConnection can reach it while
	                	// the status or body is still pending.
	                	urlConnection = mConnection = startConnection(url, refer, false);
		                if (urlConnection != null)
		                	rc = urlConnection.getResponseCode();
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
					
					// With no connection no file was opened, so the failure goes to
					// onReceivedString with rc -2.
					if (urlConnection == null) {
	                	rc = RESPONSE_CODE_UNKNOWN_ERR;
	                    postReceivedString(rc, null, null);
	                    return;
	                }
					
					Map <String, List<String> > statusMap = null;
	                statusMap = urlConnection.getHeaderFields();
					// Header names differ in case between servers, hence the case-insensitive
					// match. The status line's null key is skipped, and a missing or non-numeric
					// length leaves sizeInfo at -1.
					for (String key : statusMap.keySet()) {
						if (key == null)
							continue;
						
						if(key.equalsIgnoreCase("Content-length")){
							try {
								sizeInfo = Long.parseLong(statusMap.get(key).get(0));
								break;
							} catch (NumberFormatException e) {
								sizeInfo = -1;
								break;
							}
						}
					}
					
					long percentage = 0;
					long dataToDownload = sizeInfo;

					int thisChunk = 0;
					byte[] buffer = new byte[65536];
					Cat.v("EZURLGet", "get:   file with sizeInfo " + sizeInfo);
					
					out = new BufferedOutputStream(new FileOutputStream(fileToWriteTo + ".part"));
	
					in = new BufferedInputStream(urlConnection.getInputStream());
					
				    // The read happens before the length check, so with no length exactly one
				    // chunk of up to 65536 bytes is read and stays in buffer and thisChunk.
				    for (;(thisChunk = in.read(buffer)) != -1 && dataToDownload != -1;) {
				        downloadedSize += thisChunk;
				        out.write(buffer, 0, thisChunk);
				        // Progress is posted when the count passes the next tenth of the total.
				        // With a total of 1,000,000 and 65536-byte chunks, posts come at 65536,
				        // 131072, 262144 and so on. A chunk that jumps two tenths still gives one
				        // post, and a total below 10 makes the step zero.
				        if (downloadedSize != dataToDownload && downloadedSize > percentage) {
				        	postReceivedData(rc, statusMap,fileToWriteTo,downloadedSize, dataToDownload,false);
				        	percentage += sizeInfo / 10;
				        }
				    }
				    Cat.v("EZURLGet", "get:   file with size " + downloadedSize);
				    out.flush();
				    out.close();
				    in.close();
				    
				    File partFile = new File(fileToWriteTo + ".part");
				    File file = new File(fileToWriteTo);
				    
				    if (dataToDownload == -1) {
				    	partFile.delete();	// a reply without a length is read as text, not as the file
				    } else if (file.exists()){
				    	// The existing target is removed first so the rename can take its place.
				    	file.delete();
				    }
				    // A failed rename is only logged; the listener is still told the download
				    // finished.
				    if (partFile.renameTo(file)) {
				    	Cat.v("EZURLGet", "change name successfully.");
				    }
				    
				    if (dataToDownload == -1) {
				    	try {
				    		// The one chunk read is decoded as UTF-8 and delivered as text.
				    		postReceivedString(rc, statusMap, new String(buffer,0,thisChunk >= 0 ? thisChunk : 0,"UTF-8"));
				    	} catch (UnsupportedEncodingException e) {}
				    } else {
				    	postReceivedData(rc, statusMap,fileToWriteTo,downloadedSize,dataToDownload,true);
				    }
				    return;
				    
				} catch (IOException e) {
					Cat.v("EZURLGet", "error: " + e.getMessage());
				} catch (IllegalStateException e) {
					Cat.v("EZURLGet", "error: " + e.getMessage());
				}
				
				// Reached after an IOException or IllegalStateException, such as a 4xx reply whose
				// getInputStream throws or a read cut off by shutdownConnection.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				
				File partFile = new File(fileToWriteTo + ".part");
			    if (partFile.exists()){partFile.delete();}
				
				// Reports rc -2, with a null map and path, the bytes read so far and isFinished
				// true, so a 404 status is not passed on.
				postReceivedData(RESPONSE_CODE_UNKNOWN_ERR, null,null,downloadedSize,sizeInfo,true);
			}
		}.start();
	}

	/**
	 * onReceivedData gives download progress with isFinished false and the end or an error with
	 * true. onReceivedString carries text results and connection failures.
	 */
	public interface OnHttpsResponseListener {
		public void onReceivedData(int httpResponseCode, Map<String, List<String>> statusMap,
				String filePath, long downloadedSize, long sizeInfo, boolean isFinished);
		
		public void onReceivedString(int httpResponseCode, Map<String, List<String>> statusMap, String returnValue);
		
	}
}
