/*
 * Keeps one current AudioCacheMap of downloaded audio entries, keyed by source URI and tied to a
 * cache filename. It drives four worker services, FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, by starting them with intents, and it hears their
 * results through four inner receivers that onCreate registers with LocalBroadcastManager.
 * Requests arrive as onStartCommand actions or as direct calls on the bound instance, and outcomes
 * leave as local broadcasts. savingFilename and loadingFilename let one save and one load per name
 * run at a time. pendingDownloads and activeDownloads decide when foreground mode ends and the
 * cache is saved, and a static registry maps filenames to maps. A save is attempted only while
 * lastChangeTime is newer than lastSaveTime.
 */
package com.prisanix.ad3iyakhatm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by forwarding progress and state queries to whichever map is
 * current, so callers always see the map chosen by the last selectCache call.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * onStartCommand compares these action strings with equals; an action it does not handle falls
     * through every branch and still returns START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.prisanix.ad3iyakhatm.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.prisanix.ad3iyakhatm.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.prisanix.ad3iyakhatm.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.prisanix.ad3iyakhatm.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.prisanix.ad3iyakhatm.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.prisanix.ad3iyakhatm.AudioCache.action.DELETE";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process see them, and
     * each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.ERROR";

    /**
     * The same keys are read back from FileDownloader, AudioCacheSaver and AudioCacheLoader
     * broadcasts, so both the sending and the receiving side depend on these exact strings.
     */
    public static final String EXTRA_FROM_URI = "com.prisanix.ad3iyakhatm.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.prisanix.ad3iyakhatm.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.prisanix.ad3iyakhatm.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.prisanix.ad3iyakhatm.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.prisanix.ad3iyakhatm.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.prisanix.ad3iyakhatm.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.prisanix.ad3iyakhatm.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.prisanix.ad3iyakhatm.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.prisanix.ad3iyakhatm.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_STATUS = "com.prisanix.ad3iyakhatm.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.prisanix.ad3iyakhatm.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.prisanix.ad3iyakhatm.extra.FILE";
    public static final String EXTRA_TIMESTAMP = "com.prisanix.ad3iyakhatm.extra.TIMESTAMP";

    /**
     * Attached to every map this service adopts. A failed delete becomes an ERROR broadcast whose
     * localized message names the path; a successful one becomes a DELETED broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean deleted)
        {
            if (deleted) broadcastDeleted(fromUri, toPath);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Created when the instance is constructed, so it exists before onCreate runs. selectCache and
     * the merge-load path replace it, and onDestroy sets it to null, which is why every accessor
     * below checks it for null first.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * An empty value means no cache file is chosen yet. switchCache treats that case separately,
     * and downloads copy this name into EXTRA_AUDIO_CACHE_FILENAME so their results can be matched
     * later.
     */
    private String currentFilename = "";
    /**
     * Holds the name whose save is in flight. startCacheSave refuses that same name while it is
     * set, and any saver result clears it to the empty string; onCreate also sets it to empty.
     */
    private String savingFilename;
    /**
     * Holds the name whose ordinary load is in flight; startLoader refuses a repeat of it, and
     * loader results clear it. Merge loads started by loadAndMerge never set it.
     */
    private String loadingFilename;
    /**
     * When non-empty, this load starts only after the saver reports an outcome, whichever of the
     * three it is, so the load follows the save.
     */
    private String pendingFilename = "";
    private long lastSaveTime;
    /**
     * Taken just before the saver starts, then copied into lastSaveTime when that save reports
     * SAVED.
     */
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * URIs handed to FileDownloader by this instance or reported as DOWNLOADING. The set is reset
     * to null whenever it empties, so isPending checks it for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so the registry outlives a single service instance within the process. It is created
     * lazily on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener clientStatusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Passed to the constructor of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    private void startDownloadForeground(Notification notification)
    {
        // Counted on every download handed to FileDownloader. Decrements happen
        // only in the receivers, and only for downloads that were pending or that name the current
        // cache file. All downloads share one notification ID, so startForeground replaces
        // whatever is shown.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives a static entry point to callers that may or may not hold the service. With an
     * instance, it saves only if there are unsaved changes. Without one, it sends
     * ACTION_SAVE_CACHE with ONLY_IF_CHANGED. A running instance then applies the same check. A
     * newly created instance has both stamps at 0, so it saves nothing.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service)
    {
        if (service != null) service.saveCurrentCache();
        else
        {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Ignores a null or empty filename. A non-null map is stored under the name and replaces any
     * map already there; a null map removes the entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheRegistry != null)
            {
                if (map != null) cacheRegistry.put(filename, map);
                else cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Names the SharedPreferences file. Each not-found flag is stored under a key made of
     * SP_NOTFOUND plus the cache filename; for example "x.cache" becomes "notfound_x.cache".
     */
    private static final String SP_PREFIX = "AudioCacheService";
    private static final String SP_NOTFOUND = "notfound_";

    /**
     * Sets a flag that loadAndMerge reads, so a merged-away or missing file is not requested
     * again. apply writes the flag without waiting for it to reach disk.
     */
    private static void markFileNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences sp = context.getSharedPreferences(SP_PREFIX, Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putBoolean(SP_NOTFOUND+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is first put in the static registry
     * under that name. Requests with an empty name or a null map are dropped. A request for the
     * name already being saved is dropped too, not queued. ContextCompat starts the saver as a
     * foreground service on platforms that require it.
     */
    private void startCacheSave(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFilename)))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * On a registry miss, installs a new empty map, registers it under the name and starts a load
     * for that name. On a hit, it points both listeners at this service. If add is true and the
     * found map is a different object, it calls nextCache.merge with the outgoing map before
     * adopting it. Both paths end with currentFilename set to the name.
     */
    private void selectCache(String filename, boolean add)
    {
        AudioCacheMap nextCache = findCacheMap(filename);
        if (nextCache == null)
        {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // Attached right away, so status changes on the new map stamp lastChangeTime and
            // broadcast STATUS_CHANGE.
            currentCache.statusListener = statusListener;
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        }
        else
        {
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = statusListener;
            if (add && (currentCache != null) && (nextCache != currentCache))
            {
                nextCache.merge(currentCache);
            }
            currentCache = nextCache;
        }
        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, and for a name
     * that has no entry.
     */
    public static AudioCacheMap findCacheMap(String filename)
    {
        return ((filename == null) || (filename.length() <= 0) || (cacheRegistry == null)) ? null : cacheRegistry.get(filename);
    }

    /**
     * Returns -1 once onDestroy has cleared the current map.
     */
    @Override
    public final int getProgress(String key)
    {
        return (currentCache != null) ? currentCache.getProgress(key) : -1;
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setProgress(String key, int progress)
    {
        if (currentCache != null) currentCache.setProgress(key, progress);
    }

    public final void setProgress(String key, int progress, CacheItem.CacheState cacheState)
    {
        if (currentCache != null) currentCache.setProgress(key, progress, cacheState);
    }

    public final void setState(String key, CacheItem.CacheState status)
    {
        if (currentCache != null) currentCache.setState(key, status);
    }

    /**
     * Saves under currentFilename, and only when a change is newer than the last confirmed save.
     * If currentFilename is empty, startCacheSave drops the request.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges())
        {
            startCacheSave(currentFilename, currentCache);
        }
    }

    /**
     * An intent matches a filter only if every category on the intent is listed in the filter.
     * Listeners for these broadcasts must therefore include CATEGORY_DEFAULT.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends no EXTRA_ERROR_MESSAGE and puts an empty string in EXTRA_FILE. broadcastErrorMessage
     * is the variant that carries both.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares wall-clock stamps. lastChangeTime is set by every status change and by loads.
     * lastSaveTime is set only when the saver confirms SAVED, to the time that save started. Both
     * start at 0, so an instance with no recorded change saves nothing.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and kept. Text and progress set on it remain for later builds unless they are set
     * again. It posts to the "audio_cache" channel, which onCreate creates on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache, skips the unsaved-changes test and saves the current map under the
     * given name. It is still subject to the empty-name and already-saving checks in
     * startCacheSave.
     */
    private void saveCacheFile(String filename)
    {
        startCacheSave(filename, currentCache);
    }

    /**
     * The ArraySet holds each URI at most once, while activeDownloads counts every handoff to
     * FileDownloader.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Every adopted map reports through this listener. Each change stamps lastChangeTime, which
     * marks the cache as unsaved. It then broadcasts STATUS_CHANGE with the enum name and forwards
     * the change to clientStatusListener when that is set.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, cacheState.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (clientStatusListener != null) clientStatusListener.onStatusChanged(fromUri, cacheState);
        }
    };

    /**
     * Applies FileDownloader events to the current map. An event counts when the download was
     * started for the current cache file or when its URI already has an entry in the current map;
     * other events are dropped, except DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download started while currentFilename was "a" carries "a". After a
            // switch to "b", its events count only if b's map contains the URI.
            boolean isCurrentCache = (filename != null) && (filename.equals(currentFilename));

            if ("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the item DOWNLOADING and adds it to the pending set without touching
                // activeDownloads, then re-broadcasts it as DOWNLOADING.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || (currentCache.contains(fromUri))))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentCache || (currentCache.contains(fromUri)))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setCached(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay)
                        {
                            // The autoplay PendingIntent travels inside the downloader's
                            // broadcast. If its sender has cancelled it, the send is skipped
                            // silently.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    ;
                                }
                            }
                        }
                        // Read before the URI is removed from the set, because after removal
                        // isPending would return false.
                        boolean wasPending = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last counted download ends, the counter is clamped at zero. The
                        // cache is then saved if it changed, and foreground mode ends with its
                        // notification removed.
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is also written into that file
                    // through AudioCacheUpdater, even when its URI is in the current map. The
                    // updater receives every downloader extra plus the filename, key and path.
                    if (!isCurrentCache)
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // record the download in the cache file it belongs to
                        if (filename != null)
                        {
                            // A download started with no current file carries an empty name and is
                            // not recorded anywhere; an empty URI or path also stops the update.
                            if ((filename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0))
                            {
                                Intent updaterIntent = new Intent("com.prisanix.ad3iyakhatm.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                updaterIntent.putExtra("com.prisanix.ad3iyakhatm.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.prisanix.ad3iyakhatm.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }

            if ("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentCache || (currentCache.contains(fromUri)))
                    {
                        // Progress only refreshes the notification and never changes the map. The
                        // notification text is the last path segment, for example
                        // "/dir/sub/track.mp3" gives "track.mp3", and a path without separators is
                        // used whole.
                        long bytesDownloaded = intent.getLongExtra("com.prisanix.ad3iyakhatm.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.prisanix.ad3iyakhatm.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String baseName = "";
                        if (toPath != null)
                        {
                            int slidx = toPath.lastIndexOf('/');
                            // Backslash is tried only when the path has no forward slash.
                            if (slidx < 0) slidx = toPath.lastIndexOf('\\');
                            if (slidx >= 0)
                            {
                                baseName = toPath.substring(slidx + 1);
                            }
                            else
                            {
                                baseName = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(baseName)
                                .setProgress((int) bytesTotal, (int) bytesDownloaded, false).build();
                        // Uses the ID that startDownloadForeground passed to startForeground, so
                        // it replaces the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification); // same ID
                    }
                }
            }

            // Sets the item to CANCELLED. Bookkeeping happens only when the download was pending
            // or started for the current file; in that case it leaves the pending set and the
            // counter drops.
            if ("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentCache || (currentCache.contains(fromUri)))
                    {
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = isCurrentCache || isPending(fromUri);
                        if (wasPending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Sets the item to ERROR. When the downloader supplied a message, the URI goes under
            // EXTRA_FROM_URI; otherwise the bare broadcastError form is sent.
            if ("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentCache || (currentCache.contains(fromUri)))
                    {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else broadcastError();
                        boolean wasPending = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in savingFilename and ignores results for any other save.
     * Each of the three outcomes clears savingFilename and then starts a waiting pendingFilename
     * load. Only SAVED advances lastSaveTime, so after a cancel or an error the cache stays
     * unsaved and the next saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // lastSaveTime takes the time this save started, so a change made while it
                    // ran still counts as unsaved. A second save for the same name is held back
                    // by savingFilename while one runs.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader as a plain service, passing only the filename. A repeat for the name
     * already loading is dropped. If the name was waiting in pendingFilename, it is cleared there
     * because it is now under way.
     */
    final void startLoader(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename)))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Handles loader outcomes. Merge loads from loadAndMerge and ordinary loads from startLoader
     * share these actions and are told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0))
                {
                    // For a merge load of another file, the map registered under that file's name
                    // gets the current map through merge and becomes current. It is then
                    // registered under the unchanged currentFilename. The file is deleted, flagged
                    // not-found and dropped from the registry. If no map is registered under the
                    // loaded name, nothing changes and no LOADED broadcast is sent.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete)
                    {
                        if (!filename.equals(currentFilename))
                        {
                            boolean success = false;
                            AudioCacheMap nextCache = findCacheMap(filename);
                            if (nextCache != null)
                            {
                                nextCache.deleteListener = deleteListener;
                                nextCache.statusListener = statusListener;
                                if ((nextCache != currentCache) && (currentCache != null))
                                {
                                    nextCache.merge(currentCache);
                                }
                                currentCache = nextCache;
                                registerCacheMap(currentFilename, currentCache);    // put back the "home" cache
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete callback ignores the result.
                                File file = getFileStreamPath(filename);
                                String toPath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onResult(boolean deleted)
                                        {
                                        }
                                    });
                                    task.execute(toPath);
                                }
                                AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                                // clean up
                                if ((filename.length() > 0) && (cacheRegistry != null))
                                {
                                    cacheRegistry.remove(filename);
                                }
                                success = true;
                            }
                            if (success)
                            {
                                // Stamping a change here makes the next saveCurrentCache write the
                                // combined map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // A load for the current file is adopted through selectCache with add set,
                        // so the map found under the name can take in the map that was shown while
                        // loading. The change stamp makes the result count as unsaved.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename))
                    {
                        // A load that is no longer for the current file is dropped, but it ends.
                        loadingFilename = "";
                    }
                }
            }

            // Only the in-flight ordinary load is reported as cancelled; a cancelled merge load
            // carries no matching loadingFilename.
            if ("com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // A missing file in merge mode is only flagged, so loadAndMerge will skip it later.
            // For the in-flight ordinary load, the event is reported as a generic error instead.
            if ("com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete)
                {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // Errors in merge mode are dropped without a not-found flag, so a later loadAndMerge
            // asks for the same file again.
            if ("com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete)
                {
                    if ((filename != null) && (filename.equals(loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests sent from FileDownloaderReceiver. A download
     * for another file whose URI is missing from the current map stays in pendingDownloads through
     * the downloader receiver. It leaves the set and the counter here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.PATH");
                    // The extras were copied from the downloader broadcast into the updater
                    // request. Autoplay can therefore fire here once the download has been
                    // recorded in its own file.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                ;
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending key also drives the
                    // counter, the save and the foreground stop.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled or failed update does only the pending bookkeeping and sends no
            // broadcast.
            if ("com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new LocalBinder. Because onUnbind returns true, the platform calls
     * onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first, because the receiver registrations below need it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created before any notification can be built on it. It has low
        // importance, no badge, no lights and no vibration, and stays hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Swaps a null map or the shared AudioCacheMap.EMPTY instance for a fresh map, so the
        // status listener is never attached to the shared one.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
        {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prisanix.ad3iyakhatm.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts from the empty string, so the first save of any real name passes the
                // same-name check in startCacheSave.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prisanix.ad3iyakhatm.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prisanix.ad3iyakhatm.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so any worker result that arrives later is lost to this
     * instance. The final saveCurrentCache starts a save whose SAVED reply this instance will not
     * receive. Both listeners are then detached, and the map is set to null so accessors return
     * defaults.
     */
    @Override
    public void onDestroy()
    {
        // clean up before exit
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();

        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. For save and load, an empty or missing EXTRA_FILENAME falls
     * back to currentFilename. START_NOT_STICKY means the platform does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
            // nothing to do
        }

        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save goes ahead even when nothing has changed since the
            // last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCacheFile(filename);
            }
        }

        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            startLoader(filename);
        }

        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * These read accessors forward to the current map and return neutral defaults, an empty item,
     * false, an empty string or NONE, once onDestroy has cleared it.
     */
    public final CacheItem getItem(String key)
    {
        return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * Answers only whether the map has an entry for the key, through contains; isCached checks the
     * map's cached flag instead.
     */
    public final boolean isDownloaded(String key)
    {
        return (currentCache != null) ? currentCache.contains(key) : false;
    }

    public final boolean isCached(String key)
    {
        return (currentCache != null) ? currentCache.isCached(key) : false;
    }

    public final String getFilePath(String key)
    {
        return (currentCache != null) ? currentCache.getFilePath(key) : "";
    }

    public final String getTempPath(String key)
    {
        return (currentCache != null) ? currentCache.getTempPath(key) : "";
    }

    @Override
    public final CacheItem.CacheState getState(String key)
    {
        return (currentCache != null) ? currentCache.getState(key) : CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory()
    {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * True only while the key is in the pending set. A null key or a null set gives false.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Acts only on items in QUEUED or DOWNLOADING. The request goes to FileDownloader tagged with
     * the current filename, and the map changes only when FileDownloader answers with CANCELLED.
     */
    public final void cancelDownload(String key)
    {
        if ((currentCache != null) && (key != null) && (key.length() > 0))
        {
            CacheItem.CacheState state = currentCache.getState(key);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
            {
                Intent intent = new Intent("com.prisanix.ad3iyakhatm.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Never overwrites and passes no PendingIntent, so autoplay here sets only the flag on the
     * request.
     */
    public final boolean download(String fromUri, boolean autoplay)
    {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, or when it is cached and its file exists, in
     * which case it is set to READY and announced as already in cache. It also returns true when
     * the download is handed off. A cached entry whose file is gone is downloaded again. A null
     * map, an empty URI or no network gives false.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri))
        {
            // already pending
            return true;
        }

        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if (!overwrite && currentCache.isCached(fromUri))
            {
                String path = currentCache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists())
                {
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable())
            {
                // mark as queued
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // make sure the folder exists
                File file = new File(currentCache.getDirectory());
                file.mkdirs();

                // The new path is stored in the map first and then read back for EXTRA_TO_PATH, so
                // the downloader writes where the map says the file lives.
                String tempPath = currentCache.createFilePath(fromUri);
                currentCache.setFilePath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
                intent.putExtra("com.prisanix.ad3iyakhatm.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false); // since we're doing the check here
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add ("text/html");
                intent.putStringArrayListExtra("com.prisanix.ad3iyakhatm.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The first notification has empty text. startDownloadForeground counts the
                // handoff, and the URI joins the pending set last, after the service has been
                // started.
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("").build();
                startDownloadForeground(notification);
                addPendingDownload(fromUri);
                return true;
            }
        }

        // don't set this to pending at all
        return false;
    }

    /**
     * Stores the inverse of delete as the cached flag, so setDeleted(key, true) sets cached to
     * false.
     */
    public final void setDeleted(String key, boolean delete)
    {
        if (currentCache != null) currentCache.setCached(key, !delete);
    }

    /**
     * Needs a current map, a non-empty URI, network availability and a cached entry, or it returns
     * false. An existing file is handed to FileDeleteTask, and its callback updates the map and
     * broadcasts the result. A missing file is marked not cached and READY without a broadcast. An
     * empty stored path returns true with no change.
     */
    public final boolean deleteFile(String fromUri)
    {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if (NetworkUtils.isAvailable())
            {
                if (currentCache.isCached(fromUri))
                {
                    final String filePath = currentCache.getFilePath(fromUri);

                    if ((filePath != null) && (filePath.length() > 0))
                    {
                        File file = new File(filePath);
                        if (file.exists())
                        {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onResult(boolean success)
                                {
                                    if (success)
                                    {
                                        currentCache.setCached(fromUri, false);
                                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            deleteTask.execute(filePath);
                            return true;
                        }
                        else
                        {
                            // file is gone: mark as not cached and ready
                            currentCache.setCached(fromUri, false);
                            currentCache.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts a MERGE_AND_DELETE load unless the name is flagged not-found or is the current file.
     * It leaves loadingFilename alone, so merge loads neither block nor are blocked by ordinary
     * loads.
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0)
        {
            boolean fileNotFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences sp = getSharedPreferences(SP_PREFIX, Context.MODE_PRIVATE);
                if (sp != null)
                {
                    fileNotFound = sp.getBoolean(SP_NOTFOUND + filename, false);
                }
            }

            if (!fileNotFound && !filename.equals(currentFilename))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Does nothing for the current name. With no current name, it calls selectCache with add set,
     * so a map already registered under the new name takes in the current one. Otherwise the
     * outgoing map is re-registered and saved under its own name before the new one is selected
     * without merging. With no map at all, it goes straight to selection.
     */
    public final void switchCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                if (filename.equals(currentFilename)) return;
                boolean hasCurrentFilename = (currentFilename != null) && (currentFilename.length() > 0);
                if (!hasCurrentFilename)
                {
                    selectCache(filename, true);
                    return;
                }
                registerCacheMap(currentFilename, currentCache);
                saveCacheFile(currentFilename);
            }
            selectCache(filename, false);
        }
    }

}
