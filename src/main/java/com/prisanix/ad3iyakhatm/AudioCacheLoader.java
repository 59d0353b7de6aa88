/*
 * Runs on an IntentService worker thread: reads a saved cache file into a new map and registers it
 * under the file's name. It reports the outcome by a local broadcast. A client starts it with
 * FILENAME and an optional MERGE_AND_DELETE flag and then listens for one of the four broadcasts.
 * readCacheFile is also called directly by AudioCacheUpdater.
 */
package com.prisanix.ad3iyakhatm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache file FILENAME from the app's files and registers the map under that name
 * (AudioCacheService.registerCacheMap). Answers LOADED, FILE_NOT_FOUND, CANCELLED (no name:
 * nothing to load) or ERROR, passing FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays CANCELLED when the name is null or empty, so every request gets exactly one reply.
        String action = BROADCAST_CANCELLED;
        if ((filename != null) && (filename.length() > 0))
        {
            try
            {
                AudioCacheMap map = readCacheFile(this, filename);
                if (map != null)
                {
                    // Registered before the broadcast goes out, so a receiver of LOADED can
                    // already find the map by name.
                    AudioCacheService.registerCacheMap(filename, map);
                    action = BROADCAST_LOADED;
                }
                else action = BROADCAST_FILE_NOT_FOUND;
            }
            catch (IOException e)
            {
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Passed back unchanged (false when the request lacked it), so the receiver can tell what
        // it meant to do with the map without keeping its own request state.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The map in the file, or null when there is no such file.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException
    {
        File file = context.getFileStreamPath(filename);
        // A file that exists but is empty yields an empty map, which counts as LOADED.
        if (!file.exists()) return null;
        // Has no delete listener, so if the file holds more entries than the default capacity, the
        // oldest are trimmed while reading and the deletion of their files is reported to no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try
        {
            map.read(in);
        }
        finally
        {
            // Closed even when read throws; the IOException still propagates and becomes ERROR in
            // onHandleIntent.
            in.close();
        }
        return map;
    }
}
