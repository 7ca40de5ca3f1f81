package com.fennoria.BibleReader.Common.Tools;

import android.content.Context;
import android.provider.Settings;
import android.text.format.Time;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecretBox
{
    
    public static String genMD5(String data)
    {
        return genMD5(data.getBytes());
    }
    
    public static String genMD5(byte[] data)
    {
        try
        {
            MessageDigest hashEngine;
            hashEngine = MessageDigest.getInstance("MD5");
            hashEngine.reset();
            hashEngine.update(data);
            return toHexString(hashEngine.digest(), "");
        } catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * @param key: the key for authorization
     * @param data: the data being signed
     * @return result in hexadecimal string
     */
    public static String genHmacMD5(String key, String data)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(), mac.getAlgorithm()));
            return toHexString(mac.doFinal(data.getBytes()), "");
        } catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    private static String toHexString(byte[] bytes, String separator)
    {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0, length = bytes.length; i < length; i++)
        {
            short digit = (short) (bytes[i] & 0x00FF);
            hexString.append(String.format("%02x", digit));
            hexString.append(separator);
        }
        return hexString.toString();
    }
    
    /**
     * SHA-256 hex digest of the statement, or null for null input
     */
    public static String encryptStatment(String statment)
    {
        if(statment == null) return null;
        try
        {
            MessageDigest hashEngine;
            hashEngine = MessageDigest.getInstance("SHA-256");
            hashEngine.reset();
            hashEngine.update(statment.getBytes());
            return toHexString(hashEngine.digest(), "");
        } catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public static String getMasterKey(Context cxt)
    {
        String androidID = Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);
        return genPassword("master:" + androidID, "9881", "com.fennoria.BibleReader", 16);
    }
    
    /**
     * Generate signature for the given ANDROID_ID
     * @param cxt: Context instance of an Activity
     * @return a string for signature
     */
    public static String generateSignature(Context cxt, boolean temp)
    {
        Time now = new Time();
        now.setToNow();
        String androidID = Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);
        return encryptStatment(androidID + (temp ? Integer.toHexString(((int)(10 * new SecureRandom().nextDouble() * now.toMillis(false)))) : ""));
    }
    
    /**
     * Verify the signature of the given info
     * @param infoList: All attributes needed
     * @param signature: the signature to check
     * @return true for pass verification
     */
    public static boolean verifyInfoSignature(ArrayList<String> infoList, String begin, String signature)
    {
        if(infoList == null || signature == null || infoList.size() == 0) return false;
        
        String sigGen = genInfoSignature(infoList, begin);
        return signature.equals(sigGen);
    }
    
    /**
     * Generate signature incorporated with postback user info
     * @param infoList: all attributes NOT incorporating the identifier
     * @return signature for this combination of info
     */
    public static String genInfoSignature(ArrayList<String> infoList, String begin)
    {
        /* Generate signature procedure is as follows:
         * 1. Initalize with the identifier string.
         * 2. For each string, apply exclusive-OR to every corresponding
         *    char, using modular-length if necessary
         * 3. Use the MD5 for signature string generation.
         * 4. Take the first 24 hex digits only
         */
        
        byte[] data = "Sample Scripture Press Group".getBytes();
        int length = data.length;
        
        infoList.add(begin);
        for (String s : infoList)
        {
            byte[] info = s.getBytes();
            
            for (int i = 0; i < info.length; i++)
            {
                data[i % length] ^= info[i];
            }
        }
        infoList.remove(begin);
        
        String sigDigest = genMD5(data);
        
        return sigDigest.substring(0,24);
    }
    
    // The order in md5 input is prefix + number + suffix
    private static String genPassword(String suffix, String num1, String prefix, int len)
    {
        int num = Integer.parseInt(num1);
        num *= 9881; // the magic key
        
        String input = (prefix == null ? "" : prefix) + num + (suffix == null ? "" : suffix);
        String pass = genMD5(input);
        pass = pass.substring(0, len > pass.length() ? pass.length() : len);
        return pass;
    }
}
