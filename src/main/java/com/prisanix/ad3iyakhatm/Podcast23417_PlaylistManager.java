package com.prisanix.ad3iyakhatm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////
//
//  Podcast23417_PlaylistManager - An IntentService to load, save and expand
//    playlists outside of the UI thread. It has 4 actions:
//
//    Load - Load a playlist from storage and make it the current playlist.
//
//    Save - Save the current playlist to the given file.
//
//    Expand - Expand the current playlist with the files, titles, descriptions
//      and track types from the given resource arrays, and optionally save it
//      afterwards.
//
//    Cancel - Cancel the current load or expansion and stop the service. This is
//      handled as soon as the service is started with it, in onStartCommand().
//
////////////////////////////////////////////////////////////////////////////////

public class Podcast23417_PlaylistManager extends IntentService {
  /**
   * Set in onCreate(), which runs before any intent is handled, so every broadcast helper relies
   * on it being non-null.
   */
  private LocalBroadcastManager broadcastManager;

  // The playlist most recently loaded or expanded.
  private static Playlist currentPlaylist = null;

  // The file and expander in use, kept so that they can be cancelled.
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * Both fields are written on the worker thread in onHandleIntent() and read on the main thread
   * in onStartCommand() and onDestroy(). Volatile makes the latest reference visible to both
   * threads.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  // A flag to let the service know if it has been cancelled.
  private volatile boolean cancelled;

  // A flag to let the service know when it is loading/expanding a playlist and
  // when it is "ready" to do something else.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // The status is also stored in preferences so it can be read from anywhere.
  private static final String PREFS_NAME = "com.prisanix.ad3iyakhatm.Podcast23417.PlaylistManager";
  /**
   * The stored value is a PlaylistStatus name that getStatus() parses with valueOf(). Renaming a
   * constant breaks reading a value saved under the old name.
   */
  private static final String STATUS = "STATUS";

  /**
   * This is a compile-time constant, so getActionPrefix() already returns it while the BROADCAST_*
   * fields below are being initialised.
   */
  private static final String ACTION_PREFIX = "com.prisanix.ad3iyakhatm.Podcast23417.PlaylistManager.";

  // This action will load the playlist from storage and make it the current playlist.
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  // This action will expand the current playlist.
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  // This action will save the current playlist.
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  // This action will cancel the current load or expansion.
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // These are the properties that will be passed through the action Intent when
  // it is created to direct the action to run
  protected static final String EXTRA_FILENAME = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.FILENAME";
  protected static final String EXTRA_FILES_RES_ID = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.FILES_RES_ID";
  protected static final String EXTRA_TITLES_RES_ID = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.TITLES_RES_ID";
  protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * An absent extra means one day (DateUtils.DAY_IN_MILLIS), and 0 turns the age check
   * in loadPlaylist() off.
   */
  protected static final String EXTRA_MAX_AGE_MILLISECS = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.MAX_AGE_MILLISECS";
  protected static final String EXTRA_PLAYLIST_ID = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Honoured only when the filename extra is not the empty string.
   */
  protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf().
   */
  protected static final String EXTRA_STATUS = "com.prisanix.ad3iyakhatm.PlaylistManager.extra.STATUS";

  // These actions will be broadcast through a Broadcast Intent when finished
  // with their process so an app can subscribe to that to know if it was a) successful
  // and b) what playlist they're shooting for.
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  /**
   * Sent when no playlist came back and nothing was cancelled, and carries the status and
   * filename.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  /**
   * Sent for cancellations as well as failures, with the status and, when known, the filename or
   * playlist id.
   */
  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * Creates an IntentService.  Invoked by your subclass's constructor.
   */
  public Podcast23417_PlaylistManager() {
    // The name is given to the single worker thread that handles every queued intent in turn.
    super("Podcast23417_PlaylistManager");
  }

  /**
   * Creates an Intent that makes this service perform ACTION_LOAD with the given
   * filename. If the service is already performing a task this action will be queued.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    // This is an explicit component intent, so if the service is busy it waits in the queue behind
    // earlier intents.
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast23417_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 loads the playlist regardless of its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Called upon receiving an ACTION_LOAD and loads the playlist from the given
   * file unless it is older than the given max age.
   *
   * @param filename
   * @param maxAgeMillisecs
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Stays null when the file is stale, missing, unreadable, cancelled or failed, and the caller
    // tells these apart by the status.
    Playlist playlist = null;

    try {
      // Stored in the field before loading so onStartCommand() or onDestroy() can cancel it
      // mid-load.
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null) {
        // Taken before the load so a slow read does not add to the measured age.
        long now = System.currentTimeMillis();
        playlistFile.load(this,filename);
        // Only build a playlist if the load was neither cancelled nor failed.
        if (!playlistFile.isCancelled() &&
            !(playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED)) {
          // With maxAgeMillisecs 86,400,000 (one day), a timestamp 90,000,000 ms before now is
          // stale. A negative age, from a timestamp in the future, counts as stale too.
          long age = now - playlistFile.timestamp;
          // If a maxAge was requested, a file that is too old is not loaded.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            // Nothing is broadcast here; the caller sees null and reports STALE with
            // BROADCAST_PLAYLIST_NOT_LOADED.
            setStatus(PlaylistStatus.STALE);

          } else {
            playlist = new Playlist(playlistFile, this, (byte) 0);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent() checks for cancellation
            // and before it becomes the current playlist.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is an IOException, so this catch has to stay before the general one.
      setStatus(PlaylistStatus.NOT_FOUND);

    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  // Get the Status from the preferences where it was last stored.
  static PlaylistStatus getStatus(ContextWrapper context) {
    // Stays UNKNOWN until the service has stored a status.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(STATUS)) {
      // valueOf() throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // name.
      status = PlaylistStatus.valueOf(
          settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() { return ACTION_PREFIX; }


  /**
   * Static, so the current playlist outlives the service instance and is shared by every caller in
   * the process.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Podcast23417_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Saves the given Playlist to the given file.
   *
   * @param playlist
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // If we're given a playlist to save and a filename then save it to disk
    if (playlist != null && filename != null && !filename.equals("")) {
      // While the status is SAVING, onDestroy() leaves the file alone, so stopping the service
      // during the write does not cancel it.
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.save(this,filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here skips the error report below.
        return;

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename or a failed write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }

  /**
   * Upon setting the status, also set it in the preferences for later reference
   *
   * @param status (PlaylistStatus) The status to store
   */
  private void setStatus(PlaylistStatus status) {
    // The field feeds this instance's broadcasts, and the preference lets other components read
    // the status through getStatus().
    this.status = status;
    putStatus(STATUS, status);
  }

  /**
   * Broadcast that the playlist was saved to the given file.
   *
   * @param filename
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }


  /**
   * Store the status in SharedPreferences so it can be read with getStatus().
   *
   * @param key(String)  The key at which to store the value in the preferences.
   * @param value(PlaylistStatus) The value to store as the status.
   */
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously; setStatus() is only called on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast an error with the current status and, if given, the filename and
   * the playlist id.
   *
   * @param filename
   * @param playlistId
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status before calling, so the broadcast carries the outcome.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the stored status, which persists after the service stops until the next setStatus()
   * overwrites it.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }


  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // Stop any load or expansion that is still in progress.
  @Override
  public void onDestroy() {
    // A load in progress is cancelled unless the service is saving.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null &&
          (playlistFile.state == Playlist.PlaylistFile.LoadState.PENDING ||
              playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
        playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, including SAVING.
    if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
        playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
          }
    super.onDestroy();
  }

  /**
   * When an Intent is queued to IntentService it comes through here after onCreate()
   * (if the service isn't already running) so we will analyze the Intent and
   * act accordingly.
   *
   * @param intent
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Set first so isLoadingOrExpanding() is true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);

        if (filename == null || filename.equals("")) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

        } else {
          // Even a loaded playlist is dropped below if a cancel arrived meanwhile. cancelled stays
          // true for the rest of this service instance.
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // If the service, the load or an expansion was cancelled we won't
          // signal that the playlist was loaded.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else if (playlist != null) {
            // We got a playlist, let them know it's loaded. They can reference it
            // later through getCurrentPlaylist().
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Made current before the broadcast, so receivers that call getCurrentPlaylist() see
              // it.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // It wasn't loaded, so broadcast that along with the status.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist() left behind, for example STALE or NOT_FOUND.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Set first so isExpanding() holds until a final status is written.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          String playlistId = playlist.id;
          // A missing id stays 0, which is never a valid resource, so getStringArray() throws
          // Resources.NotFoundException. All four ids are required.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, and savePlaylist() then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field so a cancel can reach it while setTracks() runs.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (playlistExpander != null) {
                String[] fileIds = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                fileIds = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is carried over from the current playlist; only the tracks come from
                // resources.
                playlistExpander.source = playlist.source;
                playlistExpander.version = playlist.version;
                playlistExpander.description = playlist.description;
                playlistExpander.modified = playlist.modified;
                expandedPlaylist = playlistExpander
                    .setTracks(fileIds, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }
          // If the expansion was cancelled we won't signal that it's completed.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before it becomes current.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              // Broadcast that the playlist was expanded and make the expanded
              // playlist the current one.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Made current before the broadcast so receivers see the expanded playlist.
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // Runs after the EXPANDED broadcast, so the stored status ends as SAVED or
              // ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // There is nothing to expand until a playlist has been loaded.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(),
            intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Handles ACTION_CANCEL as soon as the service is started with it, rather than
   * after the queued intents: the load and expansion are cancelled and the
   * service is stopped.
   *
   * @param intent
   * @param flags
   * @param startId
   * @return
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // Runs on the main thread at once, while onHandleIntent() may still be busy on the worker
        // thread. The volatile fields carry the change across threads.
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Once the service is destroyed, intents still waiting in the queue are not handled.
        stopSelf();
      }
    }
    // super still queues this intent, and onHandleIntent() does nothing for ACTION_CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
