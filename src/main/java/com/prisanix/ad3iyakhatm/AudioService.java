/*
 * A started and bound service that plays a playlist's tracks with one MediaPlayer at a time. An
 * onStartCommand action leads to play, pause or stop, and the player's async callbacks then drive
 * start, the next track and error handling. Every state change goes through setState, which
 * mirrors it into the playlist and the track's entry in the cache registered as "audio_cache.dat",
 * then broadcasts it. The static runningService lets the playlist manager's worker thread swap in
 * a fresh copy of the playlist. While playing, the service stays in the foreground with a
 * notification.
 */
package com.prisanix.ad3iyakhatm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer. Clients bind to it through LocalBinder and
 * send it the START, PLAY, PAUSE and STOP actions; it tells them of its state, position, track
 * and errors by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public static final String ACTION_START = "com.prisanix.ad3iyakhatm.audio.action.START";
    public static final String ACTION_PLAY = "com.prisanix.ad3iyakhatm.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.prisanix.ad3iyakhatm.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.prisanix.ad3iyakhatm.audio.action.STOP";

    public static final String BROADCAST_STATE_CHANGED = "com.prisanix.ad3iyakhatm.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.prisanix.ad3iyakhatm.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.prisanix.ad3iyakhatm.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.prisanix.ad3iyakhatm.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.prisanix.ad3iyakhatm.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.prisanix.ad3iyakhatm.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "com.prisanix.ad3iyakhatm.extra.SEEK_TO";
    public static final String EXTRA_STATE = "com.prisanix.ad3iyakhatm.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.prisanix.ad3iyakhatm.extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = "com.prisanix.ad3iyakhatm.extra.FILE";
    public static final String EXTRA_SEEK_POSITION = "com.prisanix.ad3iyakhatm.extra.SEEK_POSITION";

    // The cache file the Episode screen switches to; a track it holds plays from disk.
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    public enum PlaybackState { Idle, Preparing, Playing, Paused, Stopped }

    // The running instance, for the playlist manager's hooks.
    private static volatile AudioService runningService;

    PlaybackState state = PlaybackState.Idle;
    int playerType;
    /**
     * -1 means no track has been played yet.
     */
    int playingIndex = -1;
    private volatile Playlist playlist;
    private boolean ready;
    private MediaPlayer mediaPlayer;
    /**
     * Guards getDuration and getPosition, which return 0 until onPrepared has run.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Where the next prepared player starts, in milliseconds; 0 means the beginning.
     */
    private int startPosition;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Runs on the manager's worker thread. A freshly loaded copy of the playlist being played takes
     * over its track and state and replaces it, so the playlist made current is the one playback
     * updates.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        AudioService service = runningService;
        Playlist current = (service != null) ? service.playlist : null;
        if ((loaded != null) && loaded.isSameAs(current))
        {
            // The current index and state are copied onto the new copy before it replaces the old
            // one, so playback goes on at the same track.
            loaded.setCurrentIndex(current.getCurrentIndex());
            loaded.playbackState = current.playbackState;
            service.playlist = loaded;
        }
    }

    /**
     * Runs on the manager's worker thread with the expanded playlist, which replaces the service's
     * copy of the same playlist as a loaded one does.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    public final PlaybackState getState()
    {
        return state;
    }

    public final int getPlayerType()
    {
        return playerType;
    }

    public final Playlist getPlaylist()
    {
        return playlist;
    }

    public final void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * True once a client has handed over the playlist for its PLAY commands.
     */
    public final void setReady(boolean ready)
    {
        this.ready = ready;
    }

    /**
     * Never null: an empty item, with an empty file, when no track is playing.
     */
    public final AudioItem getCurrentItem()
    {
        Playlist current = playlist;
        AudioItem item = (current != null) ? current.getItem(playingIndex) : null;
        // The empty file lets setState skip the cache update when no track is playing.
        return (item != null) ? item : new AudioItem("", null, null, null);
    }

    public final boolean isPrepared()
    {
        return prepared;
    }

    public final boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public final boolean isLocalPlayback()
    {
        return (mediaPlayer != null) && !streaming;
    }

    public final boolean isStreamingPlayback()
    {
        return (mediaPlayer != null) && streaming;
    }

    public final int getDuration()
    {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public final int getPosition()
    {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Before the player is prepared the position is kept as the one to start at.
     */
    public final void seekTo(int position)
    {
        // Broadcast in either case, so the screens show the new position at once.
        if (prepared) mediaPlayer.seekTo(position);
        else startPosition = position;
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, getCurrentItem().file);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A paused track resumes; any other starts a new player. A track the audio cache holds plays
     * from its cached file, a local or downloaded file plays as it is, anything else streams.
     */
    private void play(int index, int position)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) return;

        // Resumes the paused player at position, which is 0 when the PLAY intent carries no
        // SEEK_TO.
        if ((index == playingIndex) && (state == PlaybackState.Paused))
        {
            mediaPlayer.seekTo(position);
            start();
            return;
        }

        if (mediaPlayer != null)
        {
            // The track that was playing stops first.
            releasePlayer();
            // Stopped is broadcast for the old track before playingIndex changes, so its cache
            // entry becomes STOPPED.
            setState(PlaybackState.Stopped);
        }
        playlist.setCurrentIndex(index);
        // Replaying the same index after a stop sends no TRACK_CHANGED.
        if (index != playingIndex)
        {
            playingIndex = index;
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            localBroadcastManager.sendBroadcast(intent);
        }

        AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILENAME);
        // A uri the cache does not know counts as not cached.
        boolean cached = (cache != null) && cache.isCached(item.file);
        // For example, a cached "https:" track plays from disk, while an uncached one streams.
        streaming = !cached && !item.isLocalFile() && !item.isDownloaded();
        startPosition = position;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            mediaPlayer.setDataSource(this, Uri.parse(cached ? cache.getFilePath(item.file) : item.file));
        }
        catch (IOException e)
        {
            // Handled like a playback error: the service stops and ERROR is broadcast, and
            // prepareAsync is never reached.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        setState(PlaybackState.Preparing);
        // Returns at once; onPrepared or onError follows on a later callback.
        mediaPlayer.prepareAsync();
    }

    private void start()
    {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // In the foreground while playing, so playback goes on when the app's screens are gone.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getCurrentItem().title)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_player_notification, notification);
    }

    private void pause()
    {
        // Only a playing track pauses; pausing while preparing or stopped does nothing.
        if (state != PlaybackState.Playing) return;
        mediaPlayer.pause();
        setState(PlaybackState.Paused);
        stopForeground(true);
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // Ends the started service; it stays alive while clients are still bound.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /**
     * The playlist's playback state follows the service's, and so does the track's state in the
     * audio cache, which the screens' status lines read; a download in progress keeps its own.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILENAME);
        String file = getCurrentItem().file;
        CacheItem.CacheState cacheState = (cache != null) ? cache.getState(file) : null;
        // Only Playing, Paused and Stopped are mirrored; Preparing and Idle leave the cache entry
        // alone. A uri missing from the cache reads NONE, and the setState calls below then create
        // an entry for it.
        if ((file.length() > 0) && (cacheState != null) && (cacheState != CacheItem.CacheState.QUEUED)
                && (cacheState != CacheItem.CacheState.DOWNLOADING))
        {
            if (newState == PlaybackState.Playing)
                cache.setState(file, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            else if (newState == PlaybackState.Paused) cache.setState(file, CacheItem.CacheState.PAUSED);
            else if (newState == PlaybackState.Stopped) cache.setState(file, CacheItem.CacheState.STOPPED);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        prepared = true;
        // A start position of 0 skips the seek.
        if (startPosition > 0) player.seekTo(startPosition);
        start();
    }

    /**
     * The next track starts from its beginning; after the last one playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        // For example, with 3 tracks, finishing index 2 checks index 3, finds it invalid and
        // stops.
        if ((playlist != null) && playlist.isValidIndex(playingIndex + 1)) play(playingIndex + 1, 0);
        else stop();
    }

    /**
     * Stopped is broadcast before ERROR, so a screen's error status is not overwritten.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; this one must exist before start()
        // posts its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (runningService == this) runningService = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY: the system never restarts the service with a null intent.
        String action = intent.getAction();
        // Keeps the previous player type when the intent has none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
        {
            // Without a playlist handed over by a screen, as from the auto-play intent, the
            // manager's current playlist plays.
            if (!ready || (playlist == null)) playlist = Podcast23417_PlaylistManager.getCurrentPlaylist();
            // Without TRACK_INDEX the track already playing is played again, and without SEEK_TO
            // it starts at 0.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playingIndex), intent.getIntExtra(EXTRA_SEEK_TO, 0));
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        return START_NOT_STICKY;
    }
}
