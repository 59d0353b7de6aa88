/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, delete or share it. Playback goes through a bound AudioService and the file cache
 * through a bound AudioCacheService. Both services report back through local broadcasts that three
 * inner receivers turn into seek bar, status text, button and menu updates. onStart picks up the
 * playlist and track, binds both services and registers the receivers, and onStop saves the cache,
 * unbinds and unregisters. The shared state is the playlist and trackIndex. Most methods compare
 * these with the service's playlist and playingIndex to decide whether the service is busy with
 * the episode shown here.
 */
package com.prisanix.ad3iyakhatm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * A detail screen built on AndromoActivity: the overrides below supply the toolbar, parent
 * navigation, analytics and content-view hooks that the base class calls.
 */
public class Podcast23417_Episode extends AndromoActivity {
    /**
     * Static and true here; onPrepareOptionsMenu and the context menu only offer download entries
     * while it is set.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Position of this podcast in the activity_000_classes array, found by onCreate; stays -1 when
     * no entry matches.
     */
    int parentIndex = -1;

    /**
     * Set from the LocalBinder in onServiceConnected and cleared on disconnect and in onStop, so
     * every use must check for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceConnected becomes true only when the binder gave a non-null service. The pending flag
     * is set just before bindService, so onStart does not bind twice while a connection is on its
     * way. onStop also reads it to unbind a connection that has not arrived yet.
     */
    private boolean serviceConnected;
    private boolean playerBindPending;
    /**
     * Same pair of flags for the cache service: bound is set in its connection callback, pending
     * when bindService is called, and both are cleared in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServicePending;

    /**
     * The episode list this screen browses. It comes from Podcast23417_PlaylistManager or is
     * replaced by the service's own instance when the two are the same list.
     */
    private Playlist playlist;
    /**
     * Index of the displayed episode in playlist, -1 while none is loaded. loadTrack changes it
     * only after the playlist returns an item for the new index.
     */
    private int trackIndex = -1;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so each updater checks them
     * before toggling visibility.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * With false, onCreateOptionsMenu removes the share entry.
     */
    private boolean shareEnabled = false;

    /**
     * Views are looked up lazily through findViewById. onStop clears seekBar and statusText so
     * they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Replaced in onStart by the user's default from PodcastPreferences; the play button and the
     * context menu's Play entry pass it to playWithMode.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Static, so every instance of this screen shares one helper for the parent reachability
     * check.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * used to restore the status text a while after a delete.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Default tint for icons and header text until applyToolbarColor stores a theme or swatch
     * color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Looks the seek bar up once and caches it. Callers test the result for null and then use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Prefers the cache service's own state for the file, so a downloaded or streaming file keeps
     * that label. NONE or an unbound service yields the fallback: with NONE and fallback PLAYING
     * the status shows PLAYING, while DOWNLOADED is shown unchanged.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getState(uri)
                : CacheItem.CacheState.NONE;
        return state != CacheItem.CacheState.NONE ? state : fallback;
    }

    /**
     * A value of -1 means no swatch color, so the color is taken from the toolbar_theme attribute.
     * If that attribute resolves to 0, the previous this.iconColor stays in use. Every target view
     * is null-checked, because the controls stub may not have been inflated.
     */
    private void applyToolbarColor(int iconColor) {
        if (iconColor == -1) {
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                iconColor = ThemeUtils.resolveColor(ThemeUtils.resolveValue(this, themeResource));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }

        // Apply to play/pause icons
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Apply to time/status text views
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.iconColor);
        }
        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.iconColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.iconColor);
        }

        // Apply to episode header text views
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.iconColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.iconColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the control and header backgrounds alone. The icon color is
     * always passed on, so its own -1 triggers the theme lookup in applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Asks the shared navigation helper whether the parent screen can be reached, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Class names of the parent screens, read from the same array that onCreate searches for
     * parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * startService delivers the command every time. The first call also binds, marking the bind as
     * pending until onServiceConnected runs. When already connected, no new connection callback
     * will come, so the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            playerBindPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id that the menu already holds, so each context action appears at most once.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleId) {
        if (contextMenu.findItem(itemId) == null)
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    /**
     * Picks one of four routes. Local or downloaded items play at once. Other downloadable,
     * non-external items play from the cache if cached, stream in STREAM mode, or otherwise start
     * a download that plays when done. External items that are not local match no route and
     * nothing happens.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(trackIndex))
            return;

        // Hands this screen's playlist to the service with player type 2 before the PLAY command.
        // That is the type that onServiceConnected and the STATE_CHANGED receiver later look for
        // when matching the service to this screen.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setReady(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // For files already on the device the status switches to PLAYING at once, before the
        // service reports any state.
        if (item.isLocalFile() || item.isDownloaded()) {
            Intent intent = new Intent("com.prisanix.ad3iyakhatm.audio.action.PLAY", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.prisanix.ad3iyakhatm.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.prisanix.ad3iyakhatm.extra.PLAYER_TYPE", 2);

            // The seek bar position becomes SEEK_TO, so playback resumes where the bar stands. It
            // is also stored as the file's progress in the cache.
            int seekTo = getSeekPosition();
            intent.putExtra("com.prisanix.ad3iyakhatm.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.file, seekTo);
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else if (!item.isExternal() && item.isDownloadable()) {
            // The remaining routes all need the cache service; without it the user gets a toast
            // and nothing is started.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCacheService.isCached(item.file)) {
                Intent intent = new Intent("com.prisanix.ad3iyakhatm.audio.action.PLAY", null, getApplicationContext(),
                        AudioService.class);
                intent.putExtra("com.prisanix.ad3iyakhatm.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.prisanix.ad3iyakhatm.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekPosition();
                intent.putExtra("com.prisanix.ad3iyakhatm.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.file, seekTo);
                // Shows STREAMING when the service is already streaming this same file, otherwise
                // PLAYING, because the file is cached.
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().file)
                        && audioService.isStreamingPlayback() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (mode == PlayMode.STREAM) {
                Intent intent = new Intent("com.prisanix.ad3iyakhatm.audio.action.PLAY", null, getApplicationContext(),
                        AudioService.class);
                intent.putExtra("com.prisanix.ad3iyakhatm.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.prisanix.ad3iyakhatm.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekPosition();
                intent.putExtra("com.prisanix.ad3iyakhatm.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.file, seekTo);
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().file)
                        && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
            } else if (canDownload(item.file)) {
                String fileUri = item.file;
                // An empty or null URI cannot be downloaded, so the method stops quietly.
                if (fileUri == null || fileUri.length() <= 0)
                    return;

                // Downloads need external storage. The seek position is saved first, so the
                // auto-play after the download starts from the bar's position.
                if (NetworkUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.file, getSeekPosition());
                    // As with the menu's "Download and play", the auto-play intent plays the file
                    // once it arrives.
                    boolean downloadStarted = audioCacheService.downloadFile(fileUri, false, true,
                            Podcast23417.createAutoPlayIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()));
                    // downloadFile reports whether the request was accepted; a refusal only shows
                    // a toast.
                    if (!downloadStarted) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the container does the opposite
     * action. For example, isPlaying true hides play, shows pause and makes the container pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false while the cache service is unbound. Any state other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING allows a download, for example NONE, STREAMING, PAUSED, CANCELLED or
     * ERROR.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(filename);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Fills the header from the item, then status, download bar, saved progress and duration, then
     * menus and service state. An index with no item returns early and leaves trackIndex and the
     * views unchanged.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String pubDate = "";
        // A parsed date is shown relative to now at minute granularity with abbreviated units and
        // month names. A date that cannot be parsed is shown as the raw string, and an empty one
        // hides the date view.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date date = DateParser.parse(item.pubDate);
            Date currentDate = new Date();
            if (date != null) {
                pubDate = DateUtils
                        .getRelativeTimeSpanString(date.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
            } else {
                pubDate = item.pubDate;
            }
        }

        TextView titleView = findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);

        TextView trackTextView = findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // x_of_y receives the 1-based position and the item count. For trackIndex 2 in a
            // 10-item playlist it gets 3 and 10.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1,
                    playlist.getItemCount());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }

        TextView pubDateView = findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (pubDateView != null) {
                pubDateView.setText(pubDate);
                pubDateView.setVisibility(View.VISIBLE);
            }
        } else if (pubDateView != null) {
            pubDateView.setVisibility(View.GONE);
        }

        // A null description is replaced by the no_description string, so the view never keeps the
        // previous episode's text.
        TextView descriptionView = findViewById(R.id.description_text);
        if (descriptionView != null)
            descriptionView
                    .setText(description == null ? getString(R.string.no_description) : description);

        String artist = "";
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = findViewById(R.id.artist_text);
        // The artist heading, divider and text are shown together, only for a non-empty artist;
        // otherwise all three are hidden.
        if (artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // The status comes first. The download bar is then hidden unless this file is downloading,
        // so a bar left from another episode disappears, and the saved progress is put back on the
        // seek bar.
        refreshCacheStatus(item.file);
        if (getCacheState(item.file) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreCacheProgress(item.file);

        // Runs only for a positive duration: a duration of 300 sets the bar's maximum to 300000. A
        // zero duration leaves the total time and maximum as they were.
        if (item.duration > 0) {
            setTotalTimeText(FormatUtils.formatDuration(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // These three calls read trackIndex, so they must run after it has been updated above.
        updateGotoItemVisibility();
        updateMenuItems();
        syncWithService();

        getActivityTitleForAnalytics();
    }


    /**
     * True when the bound service holds a playlist that isSameAs this one, whatever index it is
     * playing.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(final String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getState(filename);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares with the playlist's current index, not the service's playingIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used by the cancel entries: a queued download can be cancelled as well as a running one.
     */
    private boolean isQueuedOrDownloading(final String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getState(filename);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The service is on this playlist at this screen's index. Play state is not checked, so a
     * paused episode also counts.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                && audioService.playingIndex == trackIndex;
    }

    /**
     * Null or empty never matches, so the empty fallback of getCurrentUri cannot match a broadcast
     * either.
     */
    private boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

    private CacheItem.CacheState getCacheState(final String file) {
        return audioCacheService != null ? audioCacheService.getState(file)
                : CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this episode. The cache state is set to PAUSED before the
     * PAUSE command is sent.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())
                || audioService.playingIndex != trackIndex)
            return;

        if (audioCacheService != null) {
            audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
        }

        startService(new Intent("com.prisanix.ad3iyakhatm.audio.action.PAUSE", null, getApplicationContext(),
                AudioService.class));
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns the displayed item's file, or an empty string when there is no playlist or no item.
     * Receivers check the incoming URI for emptiness before comparing with it.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.file;
            }
        }
        return "";
    }

    /**
     * Started when playback is paused; the timer's runnable makes the current time text flash.
     */
    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Makes the time visible again after stopping, because the last tick may have left it
     * invisible. Does nothing while the time view has not been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its last value.
     */
    private void refreshCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(filename);
            showCacheStatus(cacheState);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label from
     * getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);

        if (statusText != null) {
            String status = cacheState == CacheItem.CacheState.STOPPED ||
                    cacheState == CacheItem.CacheState.READY
                            ? ""
                            : cacheState.getLabel(this);

            statusText.setText(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on each bind. It takes the service from the LocalBinder, refreshes the seek bar and
     * reconciles the playlists; a null reference returns before anything is marked connected.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            serviceConnected = true;

            updateSeekBar();

            // An empty service gets our playlist. The same list makes this screen adopt the
            // service's instance, so both share the current index. A different but idle list is
            // replaced by ours. A different list that is preparing, playing or paused is left
            // alone.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.getItemCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                } else if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu, so the goto-current item reflects the playlist that
                // was just reconciled.
                supportInvalidateOptionsMenu();

                // When returning to a screen whose episode is paused in the service, the time
                // display starts blinking again.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // With no playlist of our own, the service's list is adopted only when it has
                // player type 2 and was created by this activity class (exact name or suffix). Its
                // current index is then loaded.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.getItemCount() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String currentClass = getClass().getName();
                    if (currentClass.equals(audioServicePlaylist.activityClassName) ||
                            currentClass.contains(audioServicePlaylist.activityClassSuffix)) {
                        playlist = audioServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // playerBindPending keeps its value here; onStop still unbinds because the binding itself
        // remains.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * On connection the shared audio_cache.dat becomes the active cache and this podcast's cache
     * file is merged into it. The same two calls run in onStart when the service is still bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast23417_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.file);
                        // Saved progress is restored only when the service is not playing this
                        // episode, so a live position is not overwritten with an older stored one.
                        boolean isPlaying = audioService != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.playingIndex == trackIndex;
                        if (!isPlaying) {
                            restoreCacheProgress(item.file);
                        }
                    }
                    // Download, cancel and delete entries depend on cache state, which becomes
                    // known only now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Only a positive stored position moves the bar. A value of 0 leaves it where it is;
     * resetSeekBar and updateSeekBar set 0:00 explicitly.
     */
    private void restoreCacheProgress(String filename) {
        if (audioCacheService == null)
            return;
        int progress = audioCacheService.getProgress(filename);
        if (progress > 0 && getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTimeText(FormatUtils.formatTime(progress));
        }
    }

    /**
     * Flipped on each blink tick to alternate the time view between visible and invisible.
     */
    private boolean timeVisible;

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Plays with the preference-based mode; the context menu's Stream entry forces STREAM instead.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * pausePlayback ignores the click unless the service is on this episode.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Puts the bar at 0 and the time at 0:00, used when the service reports Stopped or a different
     * track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call. A prepared service playing this episode supplies
     * live duration and position; otherwise the cached progress is shown. The change listener is
     * set again each time.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean isSameContext = isSamePlaylist && audioService.playingIndex == trackIndex;

        // Example: duration 245000 and position 0 give max 245000, time 0:00 and a total formatted
        // from 245000.
        if (audioService.isPrepared() && isSameContext) {
            seekBar.setMax(audioService.getDuration());
            int seek = audioService.getPosition();
            if (seek > 0) {
                seekBar.setProgress(seek);
                setCurrentTimeText(FormatUtils.formatTime(seek));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(
                    duration > 0
                            ? FormatUtils.formatTime(duration)
                            : "0:00");

            // The updater is posted only while playing; it then reposts itself every 1000 ms.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Show saved progress from cache for the current track
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            // Without the cache service only the bar is reset, and the time text keeps its value.
            if (audioCacheService != null && currentItem != null) {
                int savedProgress = audioCacheService.getProgress(currentItem.file);
                if (savedProgress > 0) {
                    seekBar.setProgress(savedProgress);
                    setCurrentTimeText(FormatUtils.formatTime(savedProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. They seek the service when it is on this episode and always store
        // the position as progress. playWithMode later reads the bar as SEEK_TO, so a drag before
        // Play picks the start point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isSamePlaylist = playlist != null
                            && playlist.isSameAs(audioService.getPlaylist());
                    boolean isSameContext = isSamePlaylist && audioService.playingIndex == trackIndex;
                    if (isSameContext)
                        audioService.seekTo(progress);
                    setCurrentTimeText(FormatUtils.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Show the pause button only while this track is playing
        boolean playingSameTrack = audioService.isPlaying() && isSameContext;
        updatePlayPauseButtons(playingSameTrack);
    }

    /**
     * Mirrors the service state onto this screen. The first button update uses the service's play
     * state for any track; in the Playing branch, updateSeekBar then recomputes the buttons with
     * the episode check.
     */
    private void syncWithService() {
        if (audioService == null)
            return;

        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            // Only show "Buffering..." for downloadable audio that's not cached
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    boolean isDownloadable = item.isDownloadable();
                    boolean isCached = audioCacheService != null && audioCacheService.isCached(item.file);
                    if (isDownloadable && !isCached) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Refreshes the bar from the service position while this episode is the one being played. It
     * reschedules itself every 1000 ms only while playing, so after a pause it runs once and
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null)
                return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isSamePlaylist = playlist != null
                        && playlist.isSameAs(audioService.getPlaylist());
                boolean isSameContext = isSamePlaylist && audioService.playingIndex == trackIndex;

                if (isSameContext) {
                    int seek = audioService.getPosition();
                    if (seek > 0) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(FormatUtils.formatTime(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles playback broadcasts from the audio service: state, position, track changes and
     * errors. Each action is applied only when it concerns the episode shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisanix.ad3iyakhatm.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.STATE");
                int playerType = intent.getIntExtra("com.prisanix.ad3iyakhatm.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.prisanix.ad3iyakhatm.extra.CURRENT_ITEM");
                // Needs player type 2 and an item in the broadcast. The actual match is the index
                // and item comparison below.
                boolean isSamePlaylist = playerType == 2 && playlist != null
                        && currentItem != null;
                boolean isSameContext = isSamePlaylist && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem());
                if (isSameContext) {
                    // The STATE extra must be an exact PlaybackState name, because Enum.valueOf
                    // rejects anything else.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                boolean isDownloadable = item.isDownloadable();
                                boolean isCached = audioCacheService != null && audioCacheService.isCached(item.file);
                                if (isDownloadable && !isCached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // Preparing returns here, so the goto-current visibility is updated only
                        // for the Playing state below.
                        return;
                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    // Another playlist or track is active - reset the seekbar and controls
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.prisanix.ad3iyakhatm.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. A match moves the bar and also stores the
                // position, so it survives leaving the screen.
                String filename = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FILE");
                if (isCurrentFile(filename)) {

                    int seekPosition = intent.getIntExtra("com.prisanix.ad3iyakhatm.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(filename, seekPosition);
                }
            } else if ("com.prisanix.ad3iyakhatm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.prisanix.ad3iyakhatm.broadcast.TRACK_CHANGED".equals(action)) {
                // loadTrack ignores an index for which the playlist returns no item, including the
                // default -1. The index is only this screen's while the service plays its playlist.
                int index = intent.getIntExtra("com.prisanix.ad3iyakhatm.extra.TRACK_INDEX", -1);
                // Loads the service's new track only when it differs from the one shown and the
                // service runs this playlist.
                if (index != trackIndex && isPlaylistActive())
                    loadTrack(index);
            } else if ("com.prisanix.ad3iyakhatm.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows progress, cancellation and failure of downloads for the displayed file; broadcasts for
     * other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.prisanix.ad3iyakhatm.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.prisanix.ad3iyakhatm.extra.TOTAL_BYTES", 0);

                    // With a known total the status shows progress of total and the bar is
                    // updated. The bar stays visible while progress is below max: for example 5 of
                    // 10 stays visible, and 10 of 10 hides it.
                    if (totalBytes > 0) {
                        setStatusText(FormatUtils.formatProgressOfTotal(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through toProgressValue so they fit ProgressBar's
                        // int range and keep the same scale.
                        int progress = FormatUtils.toProgressValue(progressBytes);
                        int max = FormatUtils.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(
                                    progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // An unknown total gives only a downloaded-bytes text and leaves the bar
                        // as it was.
                        setStatusText(FormatUtils.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown in the error_message format; otherwise
                    // the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service events: cache loading, download start and finish, deletion,
     * cancellation, errors and state changes for the displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisanix.ad3iyakhatm.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's own file refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast23417_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.prisanix.ad3iyakhatm.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()))
                    updateMenuItems();
            } else if ("com.prisanix.ad3iyakhatm.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.prisanix.ad3iyakhatm.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    // A finished or already cached file hides the bar, refreshes the menu and
                    // shows DOWNLOADED before the cache record is updated.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // The current player position is stored with the DOWNLOADED status. -1 means
                    // the player is not on this track, in which case only the status is written.
                    if (fileUri != null && audioCacheService != null && playlist != null) {
                        int seekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (seekPosition != -1) {
                            audioCacheService.setProgress(fileUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fileUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.prisanix.ad3iyakhatm.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms. The runnable then shows PLAYING or
                    // PAUSED from the service, or the cache state, and refreshes the menu.
                    setStatusText(context .getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears straight away, beside the delayed status restore.
                    Toast.makeText(Podcast23417_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.prisanix.ad3iyakhatm.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.prisanix.ad3iyakhatm.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.prisanix.ad3iyakhatm.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.prisanix.ad3iyakhatm.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must be an exact CacheState name for valueOf.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusName);
                        showCacheStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Sets download, cancel and delete visibility from the cache state. The menu is invalidated
     * once, and only when one of the three actually changed. For example, a cached downloadable
     * item hides download and cancel and shows delete.
     */
    private void updateMenuItems() {
        boolean requestUpdate = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to downloadable items that are not yet cached, delete
            // only to cached ones.
            boolean canDownloadItem = currentItem != null && currentItem.isDownloadable()
                    && !audioCacheService.isCached(filename);

            // Download needs a downloadable, uncached item and a state that canDownload allows.
            if (downloadItem != null && downloadItem.isVisible() != (canDownloadItem && canDownload(filename))) {
                downloadItem.setVisible(canDownloadItem && canDownload(filename));
                requestUpdate = true;
            }

            if (cancelDownloadItem != null
                    && cancelDownloadItem.isVisible() != (canDownloadItem && isDownloading(filename))) {
                cancelDownloadItem.setVisible(canDownloadItem && isDownloading(filename));
                requestUpdate = true;
            }

            boolean canDeleteItem = currentItem != null && currentItem.isDownloadable()
                    && audioCacheService.isCached(filename);
            if (deleteItem != null && deleteItem.isVisible() != canDeleteItem) {
                deleteItem.setVisible(canDeleteItem);
                requestUpdate = true;
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requestUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requestUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requestUpdate = true;
            }
        }
        if (requestUpdate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Visible when the service runs this playlist but its current index is not the displayed
     * episode. The menu is invalidated only on a real change.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistActive()
                    && !isCurrentTrack();
            if (visible != newVisibility) {
                gotoCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons, finds parentIndex, loads the track from saved
     * state or the intent and loads the ad. The service connections are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23417_activity_title);

        // Inflates episode_controls in place of the stub. NO_ID keeps the id that the layout gives
        // the inflated root.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // The buttons and their container also get context menus, so a long press opens the
            // actions in onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Finds this podcast's position in the parent class list, matched by package-qualified
        // name. It stays -1 if no entry matches.
        if (parentIndex == -1) {
            int[] parentClassesResId = new int[] {
                R.array.activity_000_classes };
            // One pass, for the single array above; the labelled break ends both loops at the
            // first match.
            outerloop: for (int i = 0; i <= 0; i++) {
                int classes_resId = parentClassesResId[i];
                String[] classesArray = getResources().getStringArray(classes_resId);
                String packageNameWithDot = getPackageName() + ".";

                for (int j = 0, count_j = classesArray.length; j < count_j; j++) {
                    String className = classesArray[j];
                    // Array entries hold class names without the package, so the prefix is added
                    // before comparing.
                    String fullName = packageNameWithDot + className;
                    if ("com.prisanix.ad3iyakhatm.Podcast23417".equals(fullName)) {
                        parentIndex = j;
                        break outerloop;
                    }
                }
            }
        }

        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key. loadTrack runs here only when a playlist is
            // already present, and onStart loads the index again.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With no track from saved state, the TRACK_INDEX extra chooses the episode from the
        // manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23417_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme's toolbar color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items for the visibility updaters
     * and removes share when it is disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu
                .findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes every managed item on each preparation. Goto shows when the service shares this
     * playlist and its current index is valid and differs from trackIndex. Cancel here also covers
     * queued downloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistCurrentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(
                        isSamePlaylist && playlistCurrentIndex != -1 && playlistCurrentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }

        }

        // Download entries also depend on downloadsEnabled, a bound cache service and a loaded
        // playlist; otherwise all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canDownloadItem = currentItem != null && currentItem.isDownloadable()
                    && !audioCacheService.isCached(filename);

            if (downloadItem != null)
                downloadItem.setVisible(canDownloadItem && canDownload(filename));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownloadItem && isQueuedOrDownloading(filename));

            if (deleteItem != null)
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable()
                        && audioCacheService.isCached(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cache actions call the bound service directly. When it is unbound, they are sent as a start
     * intent with the file URI instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.prisanix.ad3iyakhatm.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.prisanix.ad3iyakhatm.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps to the episode the playlist marks as current. Without a current index or a
            // playlist, only a toast appears.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Rewinds the service and clears the stored progress of the playlist's current item.
            // The bar is reset only when that item is the displayed episode.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.file, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        boolean isCurrentTrack = isCurrentTrackPlaying();
                        if (isCurrentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // STOP is sent only while the service runs this playlist.
                if (isPlaylistActive())
                    startService(new Intent("com.prisanix.ad3iyakhatm.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                return true;
            // Builds "title (artist, album, date) file". For example title T, artist A, no album
            // and a parsable date give "T (A, date) file"; without metadata it is "T file". With a
            // playlist but no item, the text is empty, and without a playlist the activity title
            // is used.
            case R.id.share:
                String summary = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        summary = playlistItem.title;
                        String artist = playlistItem.artist;
                        String album = playlistItem.album;
                        String pubDate = playlistItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasPubDate) {
                            summary += " (";
                            if (hasArtist) {
                                summary += artist;
                                if (hasAlbum)
                                    summary += ", " + album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        summary += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                summary += album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        summary += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasPubDate) {
                                // With only a date that cannot be parsed, the summary still gets
                                // an empty pair of brackets, as in "T () file".
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    summary += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                            }
                            summary += ")";
                        }
                        summary += " ";
                        summary += playlistItem.file;
                    }
                    title = summary;
                }
                // The text is wrapped in the listening_to string and sent to any app that handles
                // plain-text ACTION_SEND.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads the playlist and track, reads the play mode, binds both services, registers receivers
     * and refreshes the bar. Tracks loaded before the services connect get their service-dependent
     * parts from the connection callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast23417_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(Podcast23417_Episode.this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
        // Playback commands are sent later with startService.
        if (!serviceConnected && !playerBindPending) {
            playerBindPending = true;
            Intent intent = new Intent("com.prisanix.ad3iyakhatm.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.prisanix.ad3iyakhatm.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT; an existing binding
        // only switches and merges the cache files again.
        if (!cacheServiceBound && !cacheServicePending) {
            cacheServicePending = true;
            Intent intent = new Intent("com.prisanix.ad3iyakhatm.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast23417_cache.dat");
        }

        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // it back to null, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.prisanix.ad3iyakhatm.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.prisanix.ad3iyakhatm.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.prisanix.ad3iyakhatm.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache before the reference is dropped below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // A pending bind is unbound too, because bindService was already called for it.
        if (serviceConnected || playerBindPending) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            playerBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServicePending) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServicePending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Views are forgotten so the lazy lookups find them again on the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Analytics uses the podcast's activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23417_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds context actions from cache and playback state, using ids 11 to 19 that
     * onContextItemSelected handles. Uncached downloadable items get download, cancel, stream,
     * pause and stop actions. Other items get play, pause and stop. Rewind and delete are added
     * last.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()
                    && !audioCacheService.isCached(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only when the file is not already streaming, downloading or playing
                String uri = getCurrentUri();
                // Stream stays off for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED; any
                // other state offers it.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState streamState = audioCacheService.getState(uri);
                    canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING
                            && streamState != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // With no service, isCurrentTrackPlaying is false, so the condition holds and Play
                // is always offered.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Dispatches the ids added in onCreateContextMenu. Cases 11, 14 and 15 break to the analytics
     * call below; the others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            default:
                return super.onContextItemSelected(item);
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 11:
                if (playlist == null)
                    return true;

                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null)
                    return true;

                // Each download-and-play request gets a new group id for its auto-play
                // PendingIntent.
                int groupId = IdGenerator.nextId();
                PendingIntent autoPlayIntent = Podcast23417
                        .createAutoPlayIntent(this, playlist, trackIndex, currentItem.title, groupId);

                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false, true, autoPlayIntent);
                } else {
                    intent = new Intent("com.prisanix.ad3iyakhatm.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.AUTOPLAY", true);
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.prisanix.ad3iyakhatm.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 14:
                playWithMode(PlayMode.STREAM);
                break;
            case 15:
                playWithMode(playMode);
                break;
            case 16:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.prisanix.ad3iyakhatm.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            audioCacheService.setProgress(rewindItem.file, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        boolean isCurrentTrack = isCurrentTrackPlaying();
                        if (isCurrentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.prisanix.ad3iyakhatm.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prisanix.ad3iyakhatm.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Adopts the new intent, so later getIntent calls see it. The manager's playlist replaces ours
     * only when it is non-null, and a TRACK_INDEX of -1 keeps the current episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast23417_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }
}
