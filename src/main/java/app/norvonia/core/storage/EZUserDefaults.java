/*
 * Stores app settings in a private SharedPreferences file, with one lazily created shared instance
 * over a fixed file name. All setters stage changes in a single editor, and nothing is written
 * until synchronize() commits it. Getters read the committed preferences, so staged values are not
 * visible through them before that commit. Strings are stored as-is, while other Serializable
 * values are serialized by EZSerialization and kept as Base64 text.
 */
package app.norvonia.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.norvonia.core.type.EZSerialization;

import java.io.Serializable;

public class EZUserDefaults 
{
	/********************************************************************************
	 * Constant Definitions
	 ********************************************************************************/
	private static final String 			STD_PREFS 				= "_user.preferences";
	
	/********************************************************************************
	 * Private Member Fields
	 ********************************************************************************/
	private SharedPreferences				mPrefs;
	private SharedPreferences.Editor		mEditor;
	
	/**
	 * Built on the first standardUserDefaults call; the Context passed then opens the file, and
	 * contexts passed on later calls are ignored.
	 */
	private static EZUserDefaults			__sStandardUserDefault	= null;
	
	/********************************************************************************
	 * Constructor
	 ********************************************************************************/
	public EZUserDefaults(Context context, String name)
	{
		this.mPrefs 	= context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// One editor is created per instance and reused, so edits from every setter accumulate
		// until the next commit.
		this.mEditor 	= this.mPrefs.edit();
	}
	
	/********************************************************************************
	 * Public Static Operations
	 ********************************************************************************/
	public static EZUserDefaults standardUserDefaults(Context context)
	{
		if (EZUserDefaults.__sStandardUserDefault == null)
			EZUserDefaults.__sStandardUserDefault = new EZUserDefaults(context, EZUserDefaults.STD_PREFS);
		return EZUserDefaults.__sStandardUserDefault;
	}
	
	/********************************************************************************
	 * Public Member Operations
	 ********************************************************************************/
	public void setObject(Serializable obj, String keyName)
	{
		// Strings skip serialization so stringForKey can read them back directly.
		if (obj instanceof String) {
			this.mEditor.putString(keyName, (String) obj);
			return;
		}
		
		// Other values become bytes and then Base64 text, because SharedPreferences can only hold
		// strings and primitives.
		byte[] 				bytes	= EZSerialization.serialize(obj);
		String				base64 	= Base64.encodeToString(bytes, Base64.DEFAULT);
		this.mEditor.putString(keyName, base64);
	}
	
	public void setInt(int intVal, String keyName)
	{
		this.mEditor.putInt(keyName, intVal);
	}
	
	public void setLong(long longVal, String keyName)
	{
		this.mEditor.putLong(keyName, longVal);
	}
	
	public void setFloat(float floatVal, String keyName)
	{
		this.mEditor.putFloat(keyName, floatVal);
	}
	
	public void setBool(boolean boolVal, String keyName)
	{
		this.mEditor.putBoolean(keyName, boolVal);
	}
	
	public void remove(String keyName)
	{
		this.mEditor.remove(keyName);
	}
	
	public void synchronize()
	{
		// commit writes all staged edits synchronously; without this call, set and remove
		// operations never reach storage.
		this.mEditor.commit();
	}
	
	public Serializable objectForKey(String keyName)
	{
		String				base64		= this.mPrefs.getString(keyName, null);
		if (base64 == null)
			return null;
		
		// A value that decodes to no bytes yields null instead of being handed to the
		// deserializer.
		byte[]				bytes		= Base64.decode(base64.getBytes(), Base64.DEFAULT);
		return (bytes == null || bytes.length == 0) ? null : EZSerialization.deserialize(bytes);
	}
	
	public int intForKey(String keyName)
	{
		// A missing key returns 0, the same value a stored 0 would give; the long and float
		// getters behave alike.
		return this.mPrefs.getInt(keyName, 0);
	}
	
	public long longForKey(String keyName)
	{
		return this.mPrefs.getLong(keyName, 0);
	}
	
	public float floatForKey(String keyName)
	{
		return this.mPrefs.getFloat(keyName, 0);
	}
	
	public boolean boolForKey(String keyName)
	{
		// A missing key reads as false.
		return this.mPrefs.getBoolean(keyName, false);
	}
	
	public String stringForKey(String keyName)
	{
		return this.mPrefs.getString(keyName, null);
	}
}
