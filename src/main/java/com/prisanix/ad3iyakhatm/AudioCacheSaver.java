/*
 * Runs as a foreground IntentService that writes a registered cache map to its file in the app's
 * private files directory. The map is found by name in AudioCacheService, so a client must
 * register the map before starting the service. Writing goes through a temporary file and a
 * rename, under a class-wide lock that AudioCacheUpdater's writes share. The outcome goes back as
 * a local broadcast carrying FILENAME.
 */
package com.prisanix.ad3iyakhatm;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's files. Answers SAVED, CANCELLED (no map registered: nothing to save) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED = "com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // started with startForegroundService, so it has to enter the foreground at once
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
        // The super call queues the intent for onHandleIntent on the worker thread, which stops
        // the service once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A missing or null name finds no map, so the reply is CANCELLED and no file is touched.
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String action = BROADCAST_CANCELLED;
        if (map != null)
        {
            try
            {
                writeCacheFile(this, filename, map);
                action = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes a temporary file and renames it, so a reader never sees half a cache. Synchronized
     * with AudioCacheUpdater's writes.
     */
    static synchronized void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException
    {
        File file = context.getFileStreamPath(filename);
        // Lives next to the target, for example "audio_cache.dat.tmp" for "audio_cache.dat", so
        // the rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try
        {
            map.write(out);
        }
        finally
        {
            out.close();
        }
        // A failed rename leaves the previous file in place and is reported as ERROR.
        if (!temp.renameTo(file)) throw new IOException("Unable to write " + file.getPath());
    }

    /**
     * On the "audio_cache" channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context)
    {
        // The channel id must match the one AudioCacheService creates, or the notification is not
        // shown from Android O on.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true).setShowWhen(false).build();
    }
}
