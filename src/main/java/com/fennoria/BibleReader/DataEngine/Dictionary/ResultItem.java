/*
 * Holds one row of a dictionary index cursor: the key, the dictionary id, the part, offset and
 * count that locate the entry's data, and a tidied list of other keys. The constructor also looks
 * up the dictionary's full name and a decryption key from its package name. gets() uses these to
 * read the entry's text from the dictionary's part file.
 */
package com.fennoria.BibleReader.DataEngine.Dictionary;

import android.database.Cursor;

import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

public class ResultItem {
	String key, dict, otherKeys;
	int part, offset, count;
	String dictFullname;
	String decryptKey = "";
	boolean isRead = false;
	
	public ResultItem(Cursor cursor) {
		key = cursor.getString(cursor.getColumnIndexOrThrow(DictDatabase.INDEX_KEY_PREFIX));
		dict = cursor.getString(0);
		part = cursor.getInt(cursor.getColumnIndexOrThrow(DictDatabase.INDEX_PART));
		offset = cursor.getInt(cursor.getColumnIndexOrThrow(DictDatabase.INDEX_OFFSET));
		count = cursor.getInt(cursor.getColumnIndexOrThrow(DictDatabase.INDEX_COUNT));
		dictFullname = DictDatabase.getInstance().getFullnameofDictionary(dict);
		decryptKey = Sys.d.secret(DictDatabase.getInstance().getPackagenameofDictionary(dict));

	
		String otherString = cursor.getString(cursor.getColumnIndexOrThrow(DictDatabase.INDEX_OTHER_KEYS));
		// Element 0 is skipped; each later element is trimmed, and blanks, the key itself
		// (ignoring case) and repeats are dropped. For key "grace", ":Grace: grace :Mercy:Mercy"
		// gives "Mercy".
		String[] otherKeyArray = otherString.split(":");
		if (otherKeyArray.length < 2) {
			otherKeys = null;
		} else {
			otherKeys = "";
			for (int i = 1; i < otherKeyArray.length; ++i) {
				otherString = otherKeyArray[i].trim();
				if (otherString.equalsIgnoreCase(key) || otherString.equals("")) {
					continue;
				}
				otherString += ",";
				// Checking for a leading match or a comma before it finds exact matches only,
				// since every stored entry ends with a comma.
				if (otherKeys.startsWith(otherString) || otherKeys.contains(","+otherString)){
					continue;
				}
				otherKeys += otherString;
			}
			if (otherKeys.equals("")) {
				otherKeys = null;
			} else {
				// Removes the trailing comma; if nothing was kept the value is null, not "".
				otherKeys = otherKeys.substring(0, otherKeys.length() - 1);
			}
		}
	}
	
	public String gets() {
		String dir = PathDefs.getDictionaryPath(dict, false);
		if (dir == null){
			return null;
		}
		// Dictionary abc with part 3 reads "<dir>/abc.03.dict", unzipping and decrypting count
		// units starting at offset.
		String xfn = String.format("%s/%s.%02d.dict", dir, dict, part);
		return XZipConnector.getStringWithUnZipDecryption(xfn, decryptKey, offset, count);
	}
}
