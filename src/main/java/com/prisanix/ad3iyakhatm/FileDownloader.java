/*
 * Queues download requests from start intents and runs them one at a time on a single worker
 * thread. Each request streams its uri into TO_PATH plus ".download", then renames that file to
 * TO_PATH; DOWNLOADING, PROGRESS and one of DOWNLOADED, CANCELLED or ERROR go out as local
 * broadcasts. A cancel intent drops queued requests for a uri and flags the running one, which the
 * worker notices between reads or when its connection is closed. queue, current, currentConnection
 * and worker change only under the queue lock; the service stops itself when the worker finds the
 * queue empty.
 */
package com.prisanix.ad3iyakhatm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Downloads one uri at a time on a worker thread, into a temporary file that is renamed to
 * TO_PATH when complete. Progress and results go out as local broadcasts.
 */
public class FileDownloader extends Service
{
    /**
     * A start intent with this action and EXTRA_FROM_URI cancels that uri instead of queuing it.
     */
    public static final String ACTION_CANCEL = "com.prisanix.ad3iyakhatm.FileDownloader.action.CANCEL";

    /**
     * Every broadcast carries the request's from uri, to path and cache filename, copied by
     * createBroadcast.
     */
    public static final String BROADCAST_DOWNLOADING = "com.prisanix.ad3iyakhatm.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.prisanix.ad3iyakhatm.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.prisanix.ad3iyakhatm.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.prisanix.ad3iyakhatm.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.prisanix.ad3iyakhatm.FileDownloader.broadcast.ERROR";

    /**
     * Optional; when present it is sent as the request's Accept header.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.prisanix.ad3iyakhatm.extra.ACCEPT_HEADER";
    /**
     * Optional list compared against the response type after parameters are removed and it is
     * lowercased, so entries must be lowercase bare types to match.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.prisanix.ad3iyakhatm.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Long extras on PROGRESS; the total is -1 when the server sends no length.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.prisanix.ad3iyakhatm.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.prisanix.ad3iyakhatm.extra.TOTAL_BYTES";

    /**
     * PROGRESS is sent at most this often while reading, plus once with the final count.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    // queue, current and worker are guarded by queue
    private final LinkedList<Intent> queue = new LinkedList<Intent>();
    /**
     * The request being downloaded, or null between downloads; cancel compares its uri.
     */
    private Intent current;
    /**
     * Set once the connection is opened, so cancel can disconnect it to end a blocked read.
     */
    private HttpURLConnection currentConnection;
    /**
     * Volatile so the worker sees a cancel between reads without taking the lock; reset for each
     * new download in work.
     */
    private volatile boolean currentCancelled;
    /**
     * Non-null while a worker thread runs; at most one exists at a time.
     */
    private Thread worker;
    /**
     * The latest start id; work passes it to stopSelf when the queue runs dry.
     */
    private volatile int lastStartId;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded before anything else, including for cancel requests, so the worker's final
        // stopSelf covers every start.
        lastStartId = startId;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancel(fromUri);
        }
        else if (fromUri != null)
        {
            synchronized (queue)
            {
                queue.add(intent);
                // A running worker picks the new intent up from the queue; only an idle service
                // starts a thread.
                if (worker == null)
                {
                    worker = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            work();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
        }
        // With no worker, as after a cancel while idle or an intent without a uri, this start is
        // finished; stopSelf(startId) stops the service only if no newer start arrived since.
        synchronized (queue)
        {
            if (worker == null) stopSelf(startId);
        }
        // The service is not restarted after being killed, so queued requests are lost then.
        return START_NOT_STICKY;
    }

    /**
     * A queued uri is dropped and a running one is stopped by closing its connection. Both
     * broadcast CANCELLED, so the cache service clears its pending state.
     */
    private void cancel(String fromUri)
    {
        // Nothing can match a missing uri.
        if (fromUri == null) return;
        // Matches are collected under the lock and broadcast after it is released, keeping the
        // lock only for queue edits.
        ArrayList<Intent> dropped = new ArrayList<Intent>();
        HttpURLConnection connection = null;
        synchronized (queue)
        {
            Iterator<Intent> it = queue.iterator();
            while (it.hasNext())
            {
                Intent queued = it.next();
                // Every queued request for the uri is removed, duplicates included.
                if (fromUri.equals(queued.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))
                {
                    it.remove();
                    dropped.add(queued);
                }
            }
            // The running download is only flagged here; the worker ends it and sends its own
            // CANCELLED.
            if ((current != null) && fromUri.equals(current.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))
            {
                currentCancelled = true;
                // Null if the worker has not stored its connection yet; then its check right after
                // storing sees the flag.
                connection = currentConnection;
            }
        }
        for (Intent queued : dropped)
        {
            localBroadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, queued));
        }
        // The worker sees the flag and broadcasts CANCELLED itself. Closing the connection also
        // ends a read that waits for data; it can block, so it is done off the main thread.
        if (connection != null)
        {
            final HttpURLConnection toClose = connection;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    toClose.disconnect();
                }
            }).start();
        }
    }

    private void work()
    {
        // One pass per queued request until poll finds the queue empty.
        while (true)
        {
            Intent intent;
            synchronized (queue)
            {
                intent = queue.poll();
                // current, the connection and the flag are reset together under the lock, so a
                // cancel aimed at the previous download cannot mark this one.
                current = intent;
                currentConnection = null;
                currentCancelled = false;
                if (intent == null)
                {
                    // Cleared under the same lock onStartCommand uses, so a request added after
                    // this point starts a new worker rather than waiting on an ending one.
                    worker = null;
                    // a later start has a higher id, so this does not stop the service under it
                    stopSelf(lastStartId);
                    return;
                }
            }
            // Runs outside the lock so cancels and new starts are not held up by network I/O.
            download(intent);
        }
    }

    private void download(Intent intent)
    {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The partial file sits next to the target, e.g. "a.mp3" downloads into "a.mp3.download",
        // so TO_PATH only ever holds a complete file.
        File tempFile = new File(file.getPath() + ".download");

        // Sent before connecting, so receivers see it even when the connection then fails.
        localBroadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADING, intent));

        HttpURLConnection connection = null;
        try
        {
            // openConnection does not connect yet; a malformed uri throws MalformedURLException,
            // an IOException, and ends as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            synchronized (queue)
            {
                // Storing the connection under the lock and then checking the flag closes the gap:
                // either cancel sees this connection and disconnects it, or the flag it set is
                // seen on the next line.
                currentConnection = connection;
            }
            if (currentCancelled) throw new IOException("cancelled");
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // A connect or a read stalled over 30 s throws SocketTimeoutException, reported as
            // ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // getResponseCode sends the request; any status but 200, e.g. 404 or 206, becomes an
            // ERROR with its status line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                // Returning still runs the finally block, which deletes the temp file and
                // disconnects.
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Without a content type or an unacceptable list the type is not checked.
            if ((type != null) && (unacceptable != null))
            {
                // "text/html; charset=utf-8" is compared as "text/html"
                int semicolon = type.indexOf(';');
                // e.g. "Text/HTML; charset=utf-8" becomes "text/html" before the lookup.
                String mimeType = ((semicolon >= 0) ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType))
                {
                    sendError(intent, "Unacceptable content type: " + mimeType);
                    return;
                }
            }

            // -1 when the length is unknown; PROGRESS then carries -1 as the total.
            long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk always send progress, since the current time is
            // far past 0.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked after each read; a read blocked on the network is ended instead by
                    // cancel's disconnect, which throws and lands in the catch with the flag set.
                    if (currentCancelled) break;
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // e.g. reads every 100 ms send progress at the first read and then about every
                    // fifth read.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS)
                    {
                        lastProgressTime = now;
                        sendProgress(intent, bytes, total);
                    }
                }
            }
            finally
            {
                // Both streams close even when a read or write throws; the output closes before
                // the rename below.
                out.close();
                in.close();
            }
            // Thrown so a cancel shares the catch path: CANCELLED is broadcast and finally removes
            // the partial file.
            if (currentCancelled) throw new IOException("cancelled");
            // A final report with the exact count, since throttling may have skipped the last
            // reads.
            sendProgress(intent, bytes, total);
            // renameTo returns false instead of throwing, e.g. when the target's directory is
            // missing.
            if (!tempFile.renameTo(file))
            {
                sendError(intent, "Unable to write " + file.getPath());
                return;
            }
            sendDownloaded(intent);
        }
        catch (IOException e)
        {
            // A failure caused by cancelling, whether the disconnect or the "cancelled" throw, is
            // reported as CANCELLED rather than ERROR.
            if (currentCancelled)
            {
                localBroadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, intent));
            }
            else
            {
                // An exception without a message is reported by its toString, which names its
                // class.
                sendError(intent, (e.getMessage() != null) ? e.getMessage() : e.toString());
            }
        }
        finally
        {
            // After a successful rename the temp file is gone and this does nothing; otherwise it
            // removes the partial download.
            tempFile.delete();
            if (connection != null) connection.disconnect();
        }
    }

    private Intent createBroadcast(String action, Intent request)
    {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category besides its action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void sendProgress(Intent request, long bytes, long total)
    {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(Intent request)
    {
        Intent intent = createBroadcast(BROADCAST_DOWNLOADED, request);
        // Autoplay defaults to false, and the pending intent is passed on only when the request
        // had one.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message)
    {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
