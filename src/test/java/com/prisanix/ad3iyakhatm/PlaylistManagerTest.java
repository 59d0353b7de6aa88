/*
 * Exercises the playlist manager's load, expand, save and cancel actions by running onHandleIntent
 * directly on the test thread and collecting its local broadcasts. Each check reads the last
 * broadcast and the status stored in preferences together. Round trips compare every playlist
 * field and every item field. The shared static current playlist is cleared before each test, so
 * expand and save have nothing to work on unless a test sets one.
 */
package com.prisanix.ad3iyakhatm;

import static com.prisanix.ad3iyakhatm.Podcast23417_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private final Application context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Registered in setUp and removed in tearDown, so broadcasts from one test never reach another
   * test's list.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      broadcasts.add(intent);
    }
  };

  /**
   * Handles the intent the way the manager's worker thread does, stops the service and delivers
   * its broadcasts.
   */
  static void handle(Intent intent) {
    // create() runs onCreate before the intent is handled, as the system would. LauncherTest also
    // calls this for every intent the launcher starts.
    ServiceController<Podcast23417_PlaylistManager> controller =
        Robolectric.buildService(Podcast23417_PlaylistManager.class, intent).create();
    controller.get().onHandleIntent(intent);
    controller.destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The filename may be null, as for CANCEL, or empty, which loadRules expects to fail.
   */
  private Intent intent(String action, String filename) {
    return new Intent(action, null, context, Podcast23417_PlaylistManager.class)
        .putExtra(EXTRA_FILENAME, filename);
  }

  /**
   * Every field gets a value so that a save and load that dropped one would be caught. Only one
   * description is given for two tracks, and only the first item gets a date, duration, artist and
   * album, so missing values must round trip too.
   */
  private static Playlist playlist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Show");
    expander.source = "src";
    expander.version = "2";
    expander.description = "About";
    expander.modified = "2024-05-01";
    Playlist playlist = expander.setTracks(
        new String[] {"https://podcast.example.com/episodes/1.mp3", "/sdcard/2.mp3"},
        new String[] {"One", "Two"}, new String[] {"First"}, new String[] {"audio", "audio"})
        .toPlaylist();
    AudioItem item = playlist.getItem(0);
    item.pubDate = "Wed, 01 May 2024 10:00:00 GMT";
    item.duration = 61;
    item.artist = "Host";
    item.album = "Season 1";
    playlist.playbackState = AudioService.PlaybackState.Paused;
    // Index 1 and the Paused state must come back after a load, not just the tracks.
    playlist.setCurrentIndex(1);
    return playlist;
  }

  private static void assertSamePlaylist(Playlist expected, Playlist actual) {
    // Compared as arrays so one assert covers all eight playlist fields.
    String[] fields = {expected.id, expected.name, expected.source, expected.version,
        expected.description, expected.modified, expected.activityClassName,
        expected.activityClassSuffix};
    assertArrayEquals(fields, new String[] {actual.id, actual.name, actual.source, actual.version,
        actual.description, actual.modified, actual.activityClassName, actual.activityClassSuffix});
    assertEquals(expected.playbackState, actual.playbackState);
    assertEquals(expected.getCurrentIndex(), actual.getCurrentIndex());
    assertEquals(expected.getItemCount(), actual.getItemCount());
    for (int i = 0; i < expected.getItemCount(); i++) {
      AudioItem e = expected.getItem(i);
      AudioItem a = actual.getItem(i);
      assertArrayEquals(new Object[] {e.file, e.title, e.description, e.pubDate, e.duration,
          e.artist, e.album, e.trackType}, new Object[] {a.file, a.title, a.description,
          a.pubDate, a.duration, a.artist, a.album, a.trackType});
    }
  }

  /** Checks the last broadcast's action and the status it and the preferences carry. */
  private Intent last(String action, PlaylistStatus status) {
    // Fails with an index error when nothing was broadcast.
    Intent broadcast = broadcasts.get(broadcasts.size() - 1);
    assertEquals(action, broadcast.getAction());
    // Some broadcasts carry no status extra; the stored status is checked either way.
    if (broadcast.hasExtra(EXTRA_STATUS)) {
      assertEquals(status.name(), broadcast.getStringExtra(EXTRA_STATUS));
    }
    assertEquals(status, getStatus(context));
    return broadcast;
  }

  private void write(String filename, String text) throws Exception {
    // Writes into the app's private files, where ACTION_LOAD looks up the filename.
    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  @Before
  public void setUp() {
    setCurrentPlaylist(null);
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
        BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
      filter.addAction(action);
    }
    // Every category a broadcast carries must be in the filter for it to match, so the default
    // category is allowed here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  @Test
  public void saveThenLoadGivesTheSameTracks() {
    // Save takes the current playlist; clearing it before loading proves the result comes from the
    // file.
    setCurrentPlaylist(playlist());
    handle(intent(ACTION_SAVE, "s.json"));
    assertEquals("s.json", last(BROADCAST_PLAYLIST_SAVED, PlaylistStatus.SAVED)
        .getStringExtra(EXTRA_FILENAME));
    setCurrentPlaylist(null);
    handle(createLoadIntent(context, "s.json"));
    assertSamePlaylist(playlist(), getCurrentPlaylist());
  }

  @Test
  public void expandFillsTheCurrentPlaylistFromTheArraysAndSavesIt() {
    // An empty playlist whose description the expansion must keep.
    Playlist empty = new Playlist.PlaylistExpander("p1", "Show").toPlaylist();
    empty.description = "About";
    setCurrentPlaylist(empty);
    // The four resource arrays supply the files, titles, descriptions and track types;
    // EXTRA_SAVE_AFTER_EXPANDING makes the same intent also save to e.json.
    handle(intent(ACTION_EXPAND, "e.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
        .putExtra(EXTRA_FILES_RES_ID, R.array.podcast23417_files)
        .putExtra(EXTRA_TITLES_RES_ID, R.array.podcast23417_titles)
        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.podcast23417_descriptions)
        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.podcast23417_track_types));
    // EXPANDED comes first and names the playlist; SAVED comes last.
    assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
    assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
    last(BROADCAST_PLAYLIST_SAVED, PlaylistStatus.SAVED);
    Playlist expanded = getCurrentPlaylist();
    String[] titles = context.getResources().getStringArray(R.array.podcast23417_titles);
    assertEquals(titles.length, expanded.getItemCount());
    assertEquals(titles[2], expanded.getItem(2).title);
    assertEquals("About", expanded.description);
    AudioItem episode = expanded.getItem(0);
    // The first shipped episode must count as downloadable only.
    assertTrue(episode.isDownloadable());
    assertFalse(episode.isLocalFile() || episode.isDownloaded() || episode.isExternal());
    setCurrentPlaylist(null);
    handle(createLoadIntent(context, "e.json"));
    assertSamePlaylist(expanded, getCurrentPlaylist());
  }

  @Test
  public void cancelStopsTheServiceAndDropsTheQueuedLoadAndExpansion() throws Exception {
    // The file exists, so any load failure below comes from the cancel and not from a missing
    // file.
    new Playlist.PlaylistFile(playlist()).save(context, "c.json");
    ServiceController<Podcast23417_PlaylistManager> controller = Robolectric
        .buildService(Podcast23417_PlaylistManager.class, intent(ACTION_CANCEL, null))
        .create().startCommand(0, 1);
    // CANCEL makes the service stop itself at once.
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    // Later work handled by the same instance is dropped: the load ends in an ERROR with
    // CANCELLED_LOADING and sets no playlist.
    controller.get().onHandleIntent(createLoadIntent(context, "c.json"));
    shadowOf(Looper.getMainLooper()).idle();
    last(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING);
    assertNull(getCurrentPlaylist());

    // a queued expansion ends cancelled, with one error
    setCurrentPlaylist(playlist());
    broadcasts.clear();
    controller.get().onHandleIntent(intent(ACTION_EXPAND, "c.json"));
    shadowOf(Looper.getMainLooper()).idle();
    // Exactly one broadcast: the cancelled expansion neither expands nor saves.
    assertEquals(1, broadcasts.size());
    last(BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
    controller.destroy();
  }

  @Test
  public void loadRules() throws Exception {
    // Milliseconds in a day, 86,400,000.
    long day = 86400000L;
    // Older than the default max age of a day: stale, unless the max age is 0 (any age).
    write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - 2 * day)
        + ",\"id\":\"old\",\"tracks\":[]}");
    // A plain LOAD intent uses the default max age, so the two-day-old file is STALE.
    handle(intent(ACTION_LOAD, "old.json"));
    last(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
    // The intent built by createLoadIntent accepts the same file and reports it FRESH.
    handle(createLoadIntent(context, "old.json"));
    last(BROADCAST_PLAYLIST_LOADED, PlaylistStatus.FRESH);
    // Saved "in the future": stale too.
    write("future.json", "{\"timestamp\":" + (System.currentTimeMillis() + day)
        + ",\"id\":\"future\",\"tracks\":[]}");
    // A timestamp a day ahead also counts as stale, not fresh.
    handle(intent(ACTION_LOAD, "future.json"));
    last(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);

    handle(intent(ACTION_LOAD, "missing.json"));
    // NOT_FOUND names the missing file in EXTRA_FILENAME.
    assertEquals("missing.json", last(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND)
        .getStringExtra(EXTRA_FILENAME));
    write("bad.json", "not a playlist");
    handle(intent(ACTION_LOAD, "bad.json"));
    // Unparseable content gives NOT_LOADED with ERROR_LOADING, whereas the empty filename below
    // gives an ERROR broadcast instead.
    last(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);
    handle(intent(ACTION_LOAD, ""));
    last(BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING);
    // None of the failed loads replaced the playlist loaded from old.json.
    assertEquals("old", getCurrentPlaylist().id);
  }

  @Test
  public void expandAndSaveNeedAPlaylist() {
    // setUp left no current playlist, so both actions fail with ERROR.
    handle(intent(ACTION_EXPAND, "e.json"));
    last(BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
    handle(intent(ACTION_SAVE, "s.json"));
    last(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
    // A failed save writes no file.
    assertFalse(context.getFileStreamPath("s.json").exists());
  }
}
