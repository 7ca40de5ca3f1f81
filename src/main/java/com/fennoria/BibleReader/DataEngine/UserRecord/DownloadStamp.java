/*
 * Keeps a 64-character device signature in a .stamp file under the user path. getSignature reads
 * the first line of that file and returns it when it is exactly 64 characters; when the file is
 * missing, unreadable or holds anything else, sign builds a new value from
 * SecretBox.generateSignature and writes it back. Both public methods are synchronized on the
 * class, so two callers cannot rewrite the stamp at once.
 */
package com.fennoria.BibleReader.DataEngine.UserRecord;

import android.content.Context;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.System.PathDefs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DownloadStamp {

	/**
	 * Appends the message characters to the generated value and keeps the first 64, so a short
	 * value is padded and a long one cut; a 36-character value gets 28 characters appended.
	 * Returns null without a context, for a null or empty value, or when writing fails.
	 */
	private static String sign(Context ctx, File file) {
		String message = "0000000000000000000000000000000000000000000000000000000000000000";
		 
		if (ctx == null)
			return null;

		String uuid = SecretBox.generateSignature(ctx, false);
		if ((uuid == null) || uuid.equals(""))
			return null;
		
		String signature = (uuid + message).substring(0, 64);

		BufferedWriter br = null;
		try {
			br = new BufferedWriter(new FileWriter(file));
			br.write(signature);
		} catch (IOException e) { 
			signature = null; 
		}
		if (br != null)
			   try { br.close(); } catch (IOException e2) { }
		
		return signature;
	}

	/**
	 * With no context, sign returns null, so a missing or bad stamp gives null here instead of a
	 * new one.
	 */
	public static synchronized String getSignature() {
		return getSignature(null);
	}

	public static synchronized String getSignature(Context ctx) {
		String userPath = PathDefs.getUserPath(true);
		File file = new File(userPath, ".stamp");
		
		String signature = null;

		if (file != null) {
			BufferedReader br = null;
			
			try {
				br = new BufferedReader(new FileReader(file));
			} catch (FileNotFoundException e1) {
				return sign(ctx, file);							// no stamp file yet
			}
			
			try {
				signature = br.readLine();
			} catch (IOException e) {
				try { br.close(); } catch (IOException e2) { }
				return sign(ctx, file);
			}
			
			if (br != null)
				try { br.close(); } catch (IOException e2) { }
		}
		
		// A null line from an empty file, or a line of any length other than 64, leads to signing
		// again.
		return ((signature == null) || (signature.length() != 64)) ? sign(ctx, file) : signature;
	}
}
