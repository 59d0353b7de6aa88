/*
 * Lets clients read a uri's download progress and cache state, and be told when that state
 * changes.
 */
package com.prisanix.ad3iyakhatm;

/**
 * What clients ask of the audio cache about one uri.
 */
public interface AudioCacheControl
{
    int getProgress(String key);

    CacheItem.CacheState getState(String key);

    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.CacheState cacheState);
    }
}
