/*
 * Pairs a string payload with the time it was last updated, so callers can judge staleness.
 */
package com.valvivia.android.radar.manager;

public class CachingData {
    String mData;
    long mUpdateTime;
    
    CachingData( String _data, long _updateTime ) {
        mData = _data;
        mUpdateTime = _updateTime;
    }
    
    CachingData( CachingData _cachingData ) {
        // Throws NullPointerException if the source's data is null.
        mData = new String(_cachingData.mData);
        mUpdateTime = _cachingData.mUpdateTime;
    }
}
