/*
 * Holds one cache entry's file path, cached flag, state and position, with status labels for each
 * state. copy gives a detached snapshot, and empty gives the default entry.
 */
package com.prisanix.ad3iyakhatm;

import android.content.Context;

/**
 * One audio cache entry: where the file goes, whether it is on disk, its state and the play
 * position (ms).
 */
public class CacheItem
{
    public enum CacheState
    {
        /**
         * 0 marks "no label", so getLabel returns an empty string instead of looking up a
         * resource.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId)
        {
            this.labelId = labelId;
        }

        /**
         * The status-line text; empty for NONE.
         */
        public String getLabel(Context context)
        {
            // Only NONE has labelId 0; every other state resolves its string resource with the
            // given context.
            return (labelId != 0) ? context.getString(labelId) : "";
        }
    }

    public String filePath = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh entry with filePath "", cached false, state NONE and progress 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * A field-by-field copy; all fields are strings, primitives or enum values, so changing the
     * copy's fields never changes this item.
     */
    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
