package com.fennoria.BibleReader.System;

import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;

/*
    Decrypts and unzips stored content and converts it to display strings.
 */
public class XZip2Connector
{
	/**
	 * Reads the whole file by calling the ranged overload with offset 0 and length -1.
	 */
	public static String getStringWithUnZipDecryption(String secret, String file)
	{
		return getStringWithUnZipDecryption(secret, file, 0L, -1L);
	}

	public static String getStringWithUnZipDecryption(String secret, String file, long off, long len)
	{
		return Html.convertToFinalString(XZipConnector.getStringWithUnZipDecryption(secret, file, off, len));
	}

	/**
	 * Same decryption as above, converted to the toggle form instead of the final form.
	 */
	public static String getToggleStringWithUnZipDecryption(String secret, String file, long off, long len)
	{
		return Html.convertToToggleString(XZipConnector.getStringWithUnZipDecryption(secret, file, off, len));
	}
}
