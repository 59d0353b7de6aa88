/*
 * A foreground IntentService that marks one uri as downloaded in a named cache file. It prefers
 * the map registered under that name, then the file on disk, then a new empty map. It applies the
 * path, the cached flag and the DOWNLOADED state, and saves through AudioCacheSaver.writeCacheFile
 * under the same lock. The reply echoes every extra of the request, so the client can go on, for
 * example to autoplay.
 */
package com.prisanix.ad3iyakhatm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (a
 * download started for a cache that is no longer the current one). Answers SAVED with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED for another action, or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.prisanix.ad3iyakhatm.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_KEY = "com.prisanix.ad3iyakhatm.extra.KEY";
    public static final String EXTRA_PATH = "com.prisanix.ad3iyakhatm.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // started with startForegroundService, so it has to enter the foreground at once
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = BROADCAST_CANCELLED;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            try
            {
                // a map still registered under the name is newer than its file
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                // Only when no map is registered is the file read; a missing file gives null, and
                // an empty map is used instead.
                if (map == null) map = AudioCacheLoader.readCacheFile(this, filename);
                if (map == null) map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // The path and cached flag are set before DOWNLOADED, so a status listener on a
                // registered map sees a complete entry when it is told of the change.
                map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // Saved even when the map is registered, so the file reflects the download without
                // waiting for a later save.
                AudioCacheSaver.writeCacheFile(this, filename, map);
                action = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request into the reply, CANCELLED and ERROR included.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
