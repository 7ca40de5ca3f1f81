/*
 * Metadata for a dictionary whose keywords table has numOfKeys key columns, plus the SQL that
 * searches every one of them.
 */
package com.fennoria.BibleReader.System;

public class DictInfo extends BaseInfo
{
	public boolean enable = true;
	public int numOfKeys = 0;
	public DictInfo(String id)
	{
		super(id);
		type = DICTIONARY;
	}

	/**
	 * Builds one SELECT per key column, joined by UNION. Each SELECT matches keyN against the
	 * condition and returns the other keys, colon-joined, as "others". With numOfKeys=2, the key1
	 * branch yields others ':'||key2||':', and the key2 branch yields ':'||key1||':'. With 0 keys,
	 * the result is an empty string.
	 */
	public String getQueryStatement(String condition)
	{
		String others = "':'", subOthers = "";
		String qstmt = "";

		for (int i = 1; i < numOfKeys + 1; i++)
		{
			others += "||" + "key" + i + "||':'";
		}

		for (int i = 1; i < numOfKeys + 1; i++)
		{
			subOthers = others.replace("||key" + i + "||':'", "");
			qstmt += " select '" + id + "', " + "key" + i + " as " + "key" + ", " + "part" + ", "
					+ "offset" + ", " + "count" + ", "
					+ subOthers + " as others from " + id + "." + "keywords" + " where " + "key" + i + " " + condition
					+ (i == numOfKeys ? "" : " union ");
		}
		
		return qstmt;
	}
}
