/*
 * Drives AudioService with started PLAY intents through Robolectric's shadow MediaPlayer; each
 * source is registered with media before use. handOver gives the service a playlist built from
 * file paths and marks it ready, play starts a track and waits until it is playing, and listen
 * subscribes to one broadcast from that point on. Time advances by idling the main looper, which
 * lets shadow tracks reach their end or a scheduled error.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService's rules: where a track plays from, the end of a track, player errors, the manager's hooks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Host host = new Host();
  private final AudioService audio = host.service(AudioService.class);
  private final List<Intent> heard = new ArrayList<>();
  private final BroadcastReceiver listener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      heard.add(intent);
    }
  };

  /** Static state outlives a test: drop the cache map, the listener and the services. */
  @After
  public void tearDown() {
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    host.service(AudioCacheService.class).onDestroy();
    audio.onDestroy();
  }

  private static ShadowMediaPlayer.MediaInfo media(String file) {
    // Each source is 60000 ms long with no preparation delay, so one minute of looper time plays
    // it to the end.
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), info);
    return info;
  }

  private Playlist handOver(String... files) {
    // The paths double as titles; descriptions and track types are left null.
    Playlist playlist = new Playlist.PlaylistExpander("podcast", "Podcast").setTracks(files, files, null, null).toPlaylist();
    audio.setPlaylist(playlist);
    audio.setReady(true);
    return playlist;
  }

  private void play(int index) throws Exception {
    app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
        .putExtra(AudioService.EXTRA_TRACK_INDEX, index).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2));
    // Waits for playback and for the requested index together, so a previous track that is still
    // playing does not pass the check.
    assertTrue(host.until(() -> audio.isPlaying() && audio.playingIndex == index));
  }

  private void listen(String action) {
    // One listener serves every call; each call adds a filter, and broadcasts sent before the call
    // are not heard.
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
  }

  @Test
  public void cachedTrackPlaysFromDiskAndUncachedStreams() throws Exception {
    String cachedUri = "https://127.0.0.1/one.mp3";
    String otherUri = "https://127.0.0.1/two.mp3";
    // Only the cached copy of the first track is known to the player.
    media("/sdcard/Podcasts/one.mp3");
    media(otherUri);
    AudioCacheMap cache = new AudioCacheMap(8, null);
    cache.setCached(cachedUri, true);
    cache.setFilePath(cachedUri, "/sdcard/Podcasts/one.mp3");
    // Registered in the static registry under audio_cache.dat; tearDown clears it again.
    AudioCacheService.registerCacheMap("audio_cache.dat", cache);
    handOver(cachedUri, otherUri);

    play(0);
    assertTrue(audio.isLocalPlayback());
    assertFalse(audio.isStreamingPlayback());
    // A track played from disk is marked PLAYING, a streamed one STREAMING, and the track left
    // behind STOPPED.
    assertEquals(CacheItem.CacheState.PLAYING, cache.getState(cachedUri));

    play(1);
    assertTrue(audio.isStreamingPlayback());
    assertFalse(audio.isLocalPlayback());
    assertEquals(CacheItem.CacheState.STREAMING, cache.getState(otherUri));
    assertEquals(CacheItem.CacheState.STOPPED, cache.getState(cachedUri));
  }

  @Test
  public void endOfTrackPlaysTheNextAndTheLastStops() throws Exception {
    media("/sdcard/a.mp3");
    media("/sdcard/b.mp3");
    Playlist playlist = handOver("/sdcard/a.mp3", "/sdcard/b.mp3");
    play(0);
    // Listening starts only after play(0), so the TRACK_CHANGED for track 0 is not counted and
    // heard holds just the switch to track 1.
    listen(AudioService.BROADCAST_TRACK_CHANGED);

    // Sixty seconds of looper time equals the 60000 ms duration and ends track 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertTrue(host.until(audio::isPlaying));
    assertEquals(1, audio.playingIndex);
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(1, heard.size());
    assertEquals(1, heard.get(0).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

    // Another 60 s ends track 1, the last one, so playback stops instead of moving on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
  }

  @Test
  public void playerErrorBroadcastsError() throws Exception {
    // The error fires 1000 ms into playback, and idling for 2 s runs past it.
    media("/sdcard/a.mp3").scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    handOver("/sdcard/a.mp3");
    play(0);
    listen(AudioService.BROADCAST_ERROR);

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(1, heard.size());
    assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    assertFalse(audio.isPrepared());
  }

  @Test
  public void managerHooksKeepTheServiceOnTheCurrentPlaylist() throws Exception {
    media("/sdcard/a.mp3");
    media("/sdcard/b.mp3");
    handOver("/sdcard/a.mp3", "/sdcard/b.mp3");
    play(1);

    // A loaded copy takes over the track and state of the one playing, and replaces it.
    Playlist loaded = new Playlist.PlaylistExpander("podcast", "Podcast")
        .setTracks(new String[] { "/sdcard/a.mp3", "/sdcard/b.mp3" }, null, null, null).toPlaylist();
    AudioService.onPlaylistLoaded(loaded);
    assertSame(loaded, audio.getPlaylist());
    assertEquals(1, loaded.getCurrentIndex());
    assertEquals(AudioService.PlaybackState.Playing, loaded.playbackState);

    // Expanding it through the manager hands the service the expanded tracks in the same way.
    Podcast23417_PlaylistManager.setCurrentPlaylist(loaded);
    PlaylistManagerTest.handle(new Intent(Podcast23417_PlaylistManager.ACTION_EXPAND)
        .putExtra(Podcast23417_PlaylistManager.EXTRA_FILES_RES_ID, R.array.podcast23417_files)
        .putExtra(Podcast23417_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.podcast23417_titles)
        .putExtra(Podcast23417_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.podcast23417_descriptions)
        .putExtra(Podcast23417_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.podcast23417_track_types));
    Playlist expanded = Podcast23417_PlaylistManager.getCurrentPlaylist();
    assertSame(expanded, audio.getPlaylist());
    // The three tracks come from the shipped arrays, and index 1 carries over from the loaded
    // playlist.
    assertEquals(3, expanded.getItemCount());
    assertEquals(1, expanded.getCurrentIndex());
    // The current playlist is static, so clearing it keeps it out of other tests.
    Podcast23417_PlaylistManager.setCurrentPlaylist(null);
  }
}
