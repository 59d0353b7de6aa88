/*
 * Keeps an insertion-ordered map from uri to CacheItem with a fixed capacity. Past that capacity,
 * trim drops the oldest entries and deletes their cached files in the background. Setters create
 * missing entries through entry(), so writing any field for a new uri adds it. merge, write and
 * read work on copies taken under the lock, so other threads can keep using the map. Status
 * changes and delete results go to the two volatile listeners, which are read afresh on each call.
 */
package com.prisanix.ad3iyakhatm;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per uri, oldest first. Shared between threads (the saver reads
 * it), so every access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Its capacity is 0, so any entry a setter adds to it is trimmed again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each listener is copied to a local before being called, so a concurrent reset to null cannot
     * slip in between the null check and the call.
     */
    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        entry(key).cached = cached;
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // Returns "" rather than null for an unknown uri, so callers such as getTempPath can test
        // the length directly.
        return (item != null) ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path)
    {
        entry(key).filePath = path;
    }

    /**
     * The partial file FileDownloader writes before renaming it to the file path.
     */
    public String getTempPath(String key)
    {
        String path = getFilePath(key);
        // For example, "/p/ep.mp3" gives "/p/ep.mp3.download"; an unknown uri gives "".
        return (path.length() > 0) ? path + ".download" : "";
    }

    /**
     * A file in getDirectory() named after the uri's last segment; the uri's hash in front keeps
     * two episodes with the same file name apart.
     */
    public String createFilePath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "ep
        // 1?.mp3" becomes "ep_1_.mp3"; a uri with no path gives "".
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // Keeps the last 64 characters, so the extension survives the cut.
        if (name.length() > 64) name = name.substring(name.length() - 64);
        // toHexString treats a negative hash as unsigned, so the prefix has no minus sign, for
        // example -1 gives "ffffffff".
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * A copy of the entry, or an empty item.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A copy, so changes the caller makes never reach the map without going through a setter.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        // NONE for an unknown uri, never null.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        CacheItem.CacheState oldState;
        synchronized (this)
        {
            CacheItem item = entry(key);
            oldState = item.state;
            item.state = state;
        }
        AudioCacheControl.StatusListener listener = statusListener;
        // Called outside the lock and only on a real change, so setting the same state twice
        // notifies once.
        if ((state != oldState) && (listener != null)) listener.onStatusChanged(key, state);
    }

    public synchronized int getProgress(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress)
    {
        entry(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheState state)
    {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * Folds other's entries in. They are taken as the newer ones and replace ours, except that an
     * entry of other without a file keeps our file and cached flag (and our state when its is NONE).
     */
    public void merge(AudioCacheMap other)
    {
        if ((other == null) || (other == this)) return;
        // Copied before this map's lock is taken, so the two maps' locks are never held at the
        // same time.
        LinkedHashMap<String, CacheItem> theirs = other.snapshot();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet())
            {
                CacheItem item = e.getValue();
                CacheItem mine = items.get(e.getKey());
                // Their entry without a file path only updates the progress, and updates the state
                // when it is not NONE; in every other case their entry replaces ours whole.
                if ((mine != null) && (item.filePath.length() == 0))
                {
                    if (item.state != CacheItem.CacheState.NONE) mine.state = item.state;
                    mine.progress = item.progress;
                }
                else items.put(e.getKey(), item);
            }
            // Trims once after all of other's entries are in, so the combined map is cut back to
            // this map's capacity.
            trim();
        }
    }

    /**
     * One line per entry: uri, path, cached, state, progress, tab separated.
     */
    public void write(Writer out) throws IOException
    {
        // Written from a snapshot, so a slow Writer never holds the map's lock.
        for (Map.Entry<String, CacheItem> e : snapshot().entrySet())
        {
            CacheItem item = e.getValue();
            out.write(e.getKey() + "\t" + item.filePath + "\t" + item.cached + "\t" + item.state.name() + "\t" + item.progress + "\n");
        }
    }

    /**
     * Adds the entries written by write. States that only hold while the app runs (a download or
     * playback in progress) come back as READY.
     */
    public void read(Reader in) throws IOException
    {
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null)
        {
            // The limit of -1 keeps empty fields at the end of the line, so the count check sees
            // all five even when some are blank.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) throw new IOException("Bad cache entry: " + line);
            CacheItem item = new CacheItem();
            item.filePath = fields[1];
            item.cached = Boolean.parseBoolean(fields[2]);
            try
            {
                // Both an unknown state name and a bad number end up here, because
                // NumberFormatException is an IllegalArgumentException.
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Bad cache entry: " + line);
            }
            switch (item.state)
            {
                // After a restart, nothing is downloading or playing any more, so these transient
                // states fall back to READY.
                case QUEUED: case DOWNLOADING: case PLAYING: case STREAMING: case PAUSED:
                    item.state = CacheItem.CacheState.READY;
                    break;
                default:
                    break;
            }
            // The lock is taken per line, so other threads can use the map between lines of a long
            // file.
            synchronized (this)
            {
                items.put(fields[0], item);
                trim();
            }
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot()
    {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) copy.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    /**
     * Callers must already hold the lock, which all of them do through synchronized methods or
     * blocks.
     */
    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            // The new entry can be trimmed at once when the capacity is 0, yet it is still
            // returned and edited by the caller.
            trim();
        }
        return item;
    }

    /**
     * Past the capacity the oldest entries go, and a cached file of theirs is deleted.
     */
    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops as soon as the size is back within the capacity; for example, capacity 2 with 3
        // entries removes only the first.
        while ((items.size() > capacity) && it.hasNext())
        {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            final String uri = eldest.getKey();
            final String path = eldest.getValue().filePath;
            // Only a file marked cached is deleted; an entry that merely had a path assigned
            // leaves its file alone.
            if (eldest.getValue().cached && (path.length() > 0))
            {
                // Runs the deletion as a FileDeleteTask; the delete listener is read when the
                // result arrives, not when the task starts.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onResult(boolean deleted)
                    {
                        DeleteListener listener = deleteListener;
                        if (listener != null) listener.onDeleteResult(uri, path, deleted);
                    }
                }).execute(path);
            }
        }
    }
}
