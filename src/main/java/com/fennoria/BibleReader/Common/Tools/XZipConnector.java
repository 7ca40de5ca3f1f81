/*
 * Reads and writes strings and byte arrays through AES cipher streams, with or without GZIP or
 * deflate compression, and zips the plain files of one folder. Every encrypting or decrypting
 * method builds its Cipher through getCipher from a password string; a null cipher makes it return
 * an empty or null result. The decompressing readers try GZIP first and, if that fails with an
 * IOException, reopen the source in a new cipher stream and use raw inflate instead. The string
 * readers share getStringFromInputStream, which can skip bytes and cap the count of decompressed
 * output bytes it returns.
 */
package com.fennoria.BibleReader.Common.Tools;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XZipConnector {

	/**
	 * Sixteen bytes is both the AES-128 key length and the IV length used here.
	 */
	private static final int KeySizeAES128 = 16;
	private static final int BUFFER_SIZE = 8192; // 1024 *8=>8K
	/**
	 * Caches the SDK level on the first getCipher call.
	 */
	private static int SDKNumber = -1;

	public static String getString(String filePath) {
		String str = "";

		File f = new File(filePath);
		int size = (int) f.length();
		// A missing file also reports length 0, so it returns null here too.
		if (size == 0) return null;

		byte[] buffer = new byte[size];
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(filePath));
			in.read(buffer);
			// On an IOException str stays empty, and the check below turns that into null.
			str = new String(buffer, "UTF-8");
		} catch (IOException e) {

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		if (str.equals("")) return null;
		return str;
	}

	public static String getStringWithUnZipDecryption(String filePath, String key) {
		// A skip of 0 and a length of -1 mean the whole stream is read.
		return getStringWithUnZipDecryption(filePath, key, 0, -1);
	}

	public static String getStringWithUnZipDecryption(String filePath, String key, long skip, long length) {
		InputStream in;
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
		if (cipher == null) return "";
		CipherInputStream cin = null;
		try {
			// GZIPInputStream's constructor reads the header right away, so data that is not GZIP
			// throws an IOException here and triggers the inflate fallback.
			cin = new CipherInputStream(new BufferedInputStream(new FileInputStream(filePath)), cipher);
			in = new GZIPInputStream(cin);
		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException ioe) {
			Cat.v("XZipConnector", "Switch from GZIP to inflate decompression");
			try {
				if (cin != null) {
					try {
						cin.close();
					} catch (IOException cine) {

					}
				}
				// The first stream has already consumed header bytes, so the file is reopened from
				// the start.
				cin = new CipherInputStream(new BufferedInputStream(new FileInputStream(filePath)), cipher);
				in = new InflaterInputStream(cin);
			} catch (FileNotFoundException e1) {
				return "";
			}
		}

		// Both skip and length count bytes after decryption and decompression.
		String result = getStringFromInputStream(in, skip, length);

		try {
			in.close();
		} catch (IOException e) {

		}
		// A failed skip or read yields null from the helper; callers get an empty string instead.
		if (result == null) return "";
		return result;
	}

	private static String getStringFromInputStream(InputStream in, long skip, long length) {
		String str = null;

		byte[] buffer = new byte[BUFFER_SIZE];
		int size;

		try {

			// A skip that moves zero bytes is treated as a failure, and the method returns null.
			while (skip > 0) {
				long skipped = in.skip(skip);
				if (skipped == 0) {
					Cat.v("XZipConnector", "No skip is done.");
					return null;
				}
				skip -= skipped;
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Each read is capped at the remaining length once that falls below the buffer size.
			// With length 10000, a first read of 8192 bytes leaves 1808, the next read asks for
			// only 1808, and the loop breaks when length reaches 0. A length of -1 reads to the
			// end of the stream.
			while ((size = in.read(buffer, 0, ((length >= 0 && length < BUFFER_SIZE) ? (int) length : BUFFER_SIZE))) != -1) {
				os.write(buffer, 0, size);
				if (length >= 0) {
					// The guard keeps length from going negative if a read returns more than the
					// remaining count.
					length = (length < size) ? 0 : length - size;
					if (length == 0) break;
				}
			}
			os.close();
			byte[] content = os.toByteArray();
			if (content != null) {
				str = new String(content, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return str;
	}

	public static String getStringWithDecryption(String filePath, String key) {
		InputStream in;
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
		if (cipher == null) return "";
		try {
			in = new BufferedInputStream(new CipherInputStream(new FileInputStream(filePath), cipher));
		} catch (FileNotFoundException e) {
			return "";
		}

		// There is no compression layer here; the whole decrypted stream is read.
		String result = getStringFromInputStream(in, 0, -1);
		try {
			in.close();
		} catch (IOException e) {

		}
		if (result == null) return "";
		return result;
	}

	public static boolean saveStringWithZippedEncryption(String filePath, String info, String key) {
		boolean ret = true;
		BufferedOutputStream out;
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
		if (cipher == null) return false;
		try {
			// Uses deflate rather than GZIP, so reading this file back takes the inflate fallback
			// in getStringWithUnZipDecryption.
			out = new BufferedOutputStream(new DeflaterOutputStream(new CipherOutputStream(new FileOutputStream(filePath), cipher)));
		} catch (FileNotFoundException e) {
			return false;
		}
		byte[] content = info.getBytes();
		try {
			out.write(content);
		} catch (IOException e) {
			ret = false;
		}
		try {
			// Closing finishes the deflater and writes the cipher's final block; the result
			// reflects only the write step.
			out.close();
		} catch (IOException e) {

		}
		return ret;
	}

	public static boolean saveStringWithEncryption(String filePath, String info, String key) {
		boolean ret = true;
		BufferedOutputStream out;
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
		if (cipher == null) return false;
		try {
			// Encryption only; this pairs with getStringWithDecryption.
			out = new BufferedOutputStream(new CipherOutputStream(new FileOutputStream(filePath), cipher));
		} catch (FileNotFoundException e) {
			return false;
		}
		byte[] content = info.getBytes();
		try {
			out.write(content);
		} catch (IOException e) {
			ret = false;
		}
		try {
			out.close();
		} catch (IOException e) {

		}
		return ret;
	}

	private static Cipher getCipher(int mode, String password) {
		// The IV is sixteen zero bytes.
		byte[] iv = new byte[KeySizeAES128];
		byte[] pwdBytes = password.getBytes();
		for (int i = 0; i < KeySizeAES128; i++) {
			iv[i] = 0;
		}
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher cipher;

		if (SDKNumber == -1) {
			SDKNumber = Build.VERSION.SDK_INT;
		}
		try {
			// From API 18 on, a different named algorithm is requested; lower levels use
			// AES/CBC/PKCS5Padding.
			if (SDKNumber >= 18) {
				cipher = Cipher.getInstance("PBEWITHMD5AND128BITAES-CBC-OPENSSL");
			}
			else {
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			}
			// The key is the first 16 bytes of the password, padded with zeros. For example, "abc"
			// gives three bytes followed by thirteen zeros; anything past byte 16 is ignored.
			for (int i = 0; i < KeySizeAES128; i++) {
				if (i < pwdBytes.length) iv[i] = pwdBytes[i];
				else iv[i] = 0;
			}
			cipher.init(mode, new SecretKeySpec(iv, "AES"), ivSpec);
			return cipher;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		// Any lookup or init failure returns null, which every caller checks before use.
		return null;
	}


	// Zip the files directly inside the given directory.
	public static void zipDirectory (String strDirPath, String zipFilePath, boolean delFlag) {

		BufferedInputStream origin = null;
		ZipOutputStream zOut = null;
		try {
			File dDirectory = new File(strDirPath);
			if (!dDirectory.exists()) {
				System.out.print("Source folder for zipping not found!\n");
				return;
			}

			File fZipFile = new File(zipFilePath);	
			zOut =
					new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fZipFile)));

			int iLen;
			byte[] bBuffer = new byte[BUFFER_SIZE];
			// Only names directly inside the folder are zipped, each under its bare name; nested
			// folders are not walked.
			String strHiddingFileName[] = dDirectory.list();
			for(int iCount = 0;iCount < strHiddingFileName.length; iCount++) {
				origin = new BufferedInputStream(
						new FileInputStream(dDirectory.getPath() + "/" + strHiddingFileName[iCount]), BUFFER_SIZE);
				ZipEntry tempEntry = new ZipEntry(strHiddingFileName[iCount]);
				zOut.putNextEntry(tempEntry);
				while ((iLen = origin.read(bBuffer, 0, BUFFER_SIZE)) != -1) {
					zOut.write(bBuffer, 0, iLen);
				}
				origin.close();
				zOut.closeEntry();
			}

			zOut.flush();
			zOut.close();
			// Deletion runs only after the zip stream has closed without an exception; the folder
			// itself is removed last, once its files are gone.
			if (delFlag == true) {
				for (int iCount = 0; iCount < strHiddingFileName.length; iCount++) {
					File del = new File(dDirectory.getPath() + "/" + strHiddingFileName[iCount]);
					del.delete();
				}
				dDirectory.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.print("Fail to zip the source file(s)!\n");
		} finally {
			if (origin != null) {
				try {
					origin.close();
				} catch (IOException e) {
				}
			}
			if (zOut != null) {
				try {
					zOut.close();
				} catch (IOException e) {
				}
			}
		}
		
		System.out.print("Complete to produce file:" + zipFilePath + "\n");
	}

	// Compresses with GZIP on API levels above 8, otherwise with deflate, then encrypts.
	public static byte[] getBytesWithZippedEncryption(byte[] data, String key) {
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
		if (cipher == null || data == null) return null;

		BufferedOutputStream out = null;
		ByteArrayOutputStream bo = null;
		try {
			bo = new ByteArrayOutputStream(); 
			// Above API 8 GZIP is used, otherwise deflate; getBytesWithUnZipDecryption accepts
			// either format through its fallback.
			if(android.os.Build.VERSION.SDK_INT > 8) {
				out = new BufferedOutputStream(new GZIPOutputStream(new CipherOutputStream(bo, cipher)));
			}
			else {
				out = new BufferedOutputStream(new DeflaterOutputStream(new CipherOutputStream(bo, cipher)));
			}
			
			out.write(data);
			out.flush();
		} 
		catch (IOException e) {

		}
		finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException cine) {
				}
			}
			if (bo != null) {
				try {
					bo.close();
				} catch (IOException cine) {
				}
			}
		}
		// The bytes are read after close, so they include the cipher's final padded block.
		if (bo != null) {
			return bo.toByteArray();
		}
		return null;
	}
	
	public static byte[] getBytesWithUnZipDecryption(byte[] data, String key) {
		InputStream in = null;

		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
		if (cipher == null || data == null) return null;

		CipherInputStream cin = null;
		byte[] result = null;
		try {
			cin = new CipherInputStream(new ByteArrayInputStream(data), cipher);
			in = new GZIPInputStream(cin);
			// Reading sits inside the same try, so a decompression error partway through also
			// triggers the inflate retry.
			result = getBytesFromInputStream(in);
		} catch (IOException ioe) {
			Cat.v("XZipConnector", "Switch from GZIP to inflate decompression");
			try {
				if (cin != null) {
					try {
						cin.close();
					} catch (IOException cine) {
					}
				}
				cin = new CipherInputStream(new ByteArrayInputStream(data), cipher);
				in = new InflaterInputStream(cin);
				result = getBytesFromInputStream(in);
			} catch (IOException e1) {
				result = null;
			}
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		// A failure after both attempts returns an empty array; null is returned only for a
		// missing cipher or null input.
		if (result == null) return new byte[0];
		return result;
	}

	private static byte[] getBytesFromInputStream(InputStream in) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int size;
		// Reads until end of stream, with no length limit.
		while ((size = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
			os.write(buffer, 0, size);
		}
		os.close();
		return os.toByteArray();
	}

	public static InputStream getInputStreamWithUnZipDecryption(byte[] in_data, String key) {
	
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key); 
		if (cipher == null || in_data == null) return null;

		ByteArrayInputStream datastream = new ByteArrayInputStream(in_data);
		
		InputStream inputCipher = new CipherInputStream(datastream, cipher);
		// Only inflate is tried, so this matches data written with deflate; the caller must close
		// the returned stream.
		InputStream in = new BufferedInputStream(new InflaterInputStream(inputCipher));
		return in;
	}	
}
