/*
 * Opens Podcast23417_Episode on a one-track playlist whose track is served by a local HTTP server,
 * then uses its menus and play button against the AudioCacheService and AudioService taken from
 * host. setUp makes that playlist current before open builds the activity with TRACK_INDEX 0, and
 * tearDown clears it again. The tests check the cached file's bytes, the status text and toast,
 * and that download-and-play ends in local playback of the cached file.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Downloading, download-and-play and deleting an episode from the Episode screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeDownloadTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Host host = new Host();
  private final AudioCacheService cache = host.service(AudioCacheService.class);
  private final byte[] audio = new byte[20000];
  private HttpServer server;
  private String uri;
  private Podcast23417_Episode episode;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/1.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, audio.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // Serves the whole body at once, so downloads finish without any help from the test.
        out.write(audio);
      }
    });
    server.start();
    uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/1.mp3";
    Podcast23417_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("podcast", "Podcast")
        .setTracks(new String[] { uri }, new String[] { "One" }, null, new String[] { "audio" })
        .toPlaylist());
  }

  private void open() throws Exception {
    episode = Robolectric.buildActivity(Podcast23417_Episode.class,
        new Intent(app, Podcast23417_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
    host.until(() -> true);
  }

  @After
  public void tearDown() {
    server.stop(0);
    Podcast23417_PlaylistManager.setCurrentPlaylist(null);
  }

  private String status() {
    return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
  }

  /** Picks an item of the toolbar's options menu, as a user can only once the menu shows it. */
  private void pick(int id) {
    Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
    // Visibility is asserted first, so an item hidden from the user fails the test instead of
    // running.
    assertTrue(menu.findItem(id).isVisible());
    menu.performIdentifierAction(id, 0);
  }

  @Test
  public void downloadedEpisodeIsCachedThenDeleted() throws Exception {
    open();
    // another podcast's episode playing meanwhile keeps its position to itself
    AudioService player = host.service(AudioService.class);
    // A separate playlist is played at 30 s, and its position must stay apart from the download.
    player.setPlaylist(new Playlist.PlaylistExpander("other", "Other")
        .setTracks(new String[] { "/sdcard/two.mp3" }, null, null, null).toPlaylist());
    player.setReady(true);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/two.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
    app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
        .putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_SEEK_TO, 30000));
    // Waits until the other track has passed 30000 ms, so any leak of its position into this
    // episode would show.
    assertTrue(host.until(() -> player.getPosition() >= 30000));
    pick(R.id.download);
    assertTrue(host.until(() -> cache.isCached(uri)));
    // Progress 0 shows that the other episode's position was not recorded against this uri.
    assertEquals(0, cache.getProgress(uri));
    File file = new File(cache.getFilePath(uri));
    assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    assertEquals(episode.getString(R.string.status_downloaded), status());

    pick(R.id.delete);
    // Deleting removes both the file and the cached flag.
    assertTrue(host.until(() -> !file.exists() && !cache.isCached(uri)));
    assertEquals(episode.getString(R.string.status_deleted), status());
    assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFileOnceDownloaded() throws Exception {
    open();
    episode.onContextItemSelected(new RoboMenuItem(11));
    assertPlaysOnceDownloaded();
  }

  @Test
  public void playInDownloadModePlaysTheFileOnceDownloaded() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    open();
    episode.findViewById(R.id.play).performClick();
    assertPlaysOnceDownloaded();
  }

  private void assertPlaysOnceDownloaded() throws Exception {
    AudioService player = host.service(AudioService.class);
    // getFilePath already gives the target path, so the shadow player learns the cached file
    // before playback reaches it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    // Nothing is playing right after the request, because the file is downloaded first.
    assertFalse(player.isPlaying());
    assertTrue(host.until(player::isPlaying));
    assertTrue(cache.isCached(uri));
    // Local playback means the cached copy is playing, not a stream.
    assertTrue(player.isLocalPlayback());
  }
}
