/*
 * Stores one username and password per service name in an EZUserDefaults store, as a HashMap under
 * the service key. Each setter reads the current map, changes one entry, writes the map back and
 * synchronizes. reset replaces the map with an empty one, so both getters then return null.
 */
package com.fennoria.BibleReader.Common.Tools;

import android.content.Context;

import app.norvonia.core.storage.EZUserDefaults;

import java.io.Serializable;
import java.util.HashMap;

public class KeychainUserPass
{
    private String mService;
    private EZUserDefaults mUserDefaults;
    private final String PASSWORD = "Pass"; //Constants related with Keychain.
    private final String USERNAME = "User";
    
    public KeychainUserPass(Context cxt, String service)
    {
        mService = service;
        // Every instance for any service shares the "_user.account" store, and the service string
        // keeps their entries apart.
        mUserDefaults = new EZUserDefaults(cxt, "_user.account");
    }
    
    public String username()
    {
        HashMap<String, String> kvList = getData(mService);
        return kvList == null ? null : kvList.get(USERNAME);
    }
    
    public String password()
    {
        HashMap<String, String> kvList = getData(mService);
        return kvList == null ? null : kvList.get(PASSWORD);
    }
    
    public void setUsername(String username)
    {
        _setObject(USERNAME, username);
    }
    
    public void setPassword(String password)
    {
        _setObject(PASSWORD, password);
    }
    
    public void reset()
    {
        removeService(mService);
    }
    
    /**
     * Here object is the entry name (USERNAME or PASSWORD) and key is its value; a null value
     * removes the entry instead of storing null.
     */
    private void _setObject(String object, String key)
    {
        HashMap<String, String> kvList = getData(mService);
        if(kvList == null) kvList = new HashMap<String, String>();
        if(key == null) kvList.remove(object);
        else kvList.put(object, key);
        saveData(mService, kvList);
    }
    
    private void saveData(String service, HashMap<String, String> kvList)
    {
        mUserDefaults.setObject(kvList, service);
        mUserDefaults.synchronize();
    }
    
    private HashMap<String, String> getData(String service)
    {
        Serializable object = mUserDefaults.objectForKey(service);
        // Anything other than a HashMap, including a missing entry, is treated as no saved data.
        if(object instanceof HashMap<?, ?>) return (HashMap<String, String>)object;
        return null;
    }
    
    private void removeService(String service)
    {
        mUserDefaults.setObject(new HashMap<String, String>(), service);
        mUserDefaults.synchronize();
    }
}
