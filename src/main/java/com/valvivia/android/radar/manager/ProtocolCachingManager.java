/*
 * Keeps a process-wide, in-memory map from request URL to CachingData, limited to a fixed set of
 * API endpoints and switched on or off as a whole by DeviceInfo.sUseProtocolCaching. Callers look
 * up an entry with getData, store one with putData and check its age with isTimeOutData, which
 * treats entries older than one hour as stale. Every method that touches the map is synchronized
 * on the single instance held in PROTOCOL_CACHING_MGR.
 */
package com.valvivia.android.radar.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ProtocolCachingManager
{
    static final String TAG = "ProtocolCachingManager";
    static final long CACHING_EFFECTIVE_TIME= 1000 * 60 * 60; //1 hour
    
    public static ProtocolCachingManager PROTOCOL_CACHING_MGR = null;
    
    private HashMap<String, CachingData> mCachingData = null; 
    
    public ProtocolCachingManager()
    {
        mCachingData = new HashMap<String, CachingData>();
        
        // Any direct construction replaces the instance that getInstance hands out from then on.
        PROTOCOL_CACHING_MGR = this; 
    }

    public static synchronized ProtocolCachingManager getInstance()
    {
        if (PROTOCOL_CACHING_MGR == null)
            PROTOCOL_CACHING_MGR = new ProtocolCachingManager();
        
        return PROTOCOL_CACHING_MGR;
    }
    
    public synchronized CachingData getData(String _key)
    {
        // With the switch off, every lookup misses even when entries are still stored.
        if(DeviceInfo.sUseProtocolCaching && mCachingData != null)
        {
            CachingData cachingData = mCachingData.get(_key);
            if(cachingData != null)
            {
                // Callers get a new CachingData built from the stored entry, not the stored object
                // itself.
                return new CachingData(cachingData);
            }
        }
        return null;
    }
    
    public synchronized void removeData(String _key)
    {
        if(mCachingData != null)
            mCachingData.remove(_key);
    }
    
    public synchronized void removeKeyString(String _keyString)
    {
        if(mCachingData != null) 
        {
            Set<String> keyList = mCachingData.keySet();
            ArrayList<String> matchingKeys = new ArrayList<String>();
            
            // Matches are collected first because removing from the map while iterating its key
            // set would throw ConcurrentModificationException; a plain substring test, so "list"
            // drops every key containing it.
            for(String key : keyList)
                if(key.contains(_keyString)) matchingKeys.add(key);
            
            if(matchingKeys.size() != 0) 
                for(String key : matchingKeys) 
                    mCachingData.remove(key);
        }
    }
    
    public synchronized void putData(String _url, CachingData _data)
    {
        if(DeviceInfo.sUseProtocolCaching && isCachingProtocolData(_url) && mCachingData != null)
        {
            mCachingData.remove(_url);
            mCachingData.put(_url, _data);
        }
    }
    
    synchronized void clearData()
    {
        if(mCachingData != null)
            mCachingData.clear();
    }
    
    public boolean isCachingProtocolData(String _url)
    {
        // String.matches needs a full match, so wrapping each constant in ".*" makes this a
        // substring test, though each constant is still read as a regex; a null URL throws
        // NullPointerException.
        return  _url.matches(".*" + OpenApiHelper.OPEN_API_PICK_LIST + ".*") || 
                _url.matches(".*" + OpenApiHelper.OPEN_API_BANNER_LIST + ".*") ||
                _url.matches(".*" + OpenApiHelper.OPEN_API_CATEGORY_LIST + ".*")||
                _url.matches(".*" + OpenApiHelper.OPEN_API_APP_LIST + ".*") ||
                _url.matches(".*" + OpenApiHelper.OPEN_API_SUPPORT_CHECK + ".*")||
                _url.matches(".*" + OpenApiHelper.OPEN_API_PICK_LIST_MORE + ".*");
    }
    
    public boolean isTimeOutData(CachingData _cachingData)
    {
        if(_cachingData != null)
            return System.currentTimeMillis() - _cachingData.mUpdateTime > CACHING_EFFECTIVE_TIME;
        return false;
    }
}
