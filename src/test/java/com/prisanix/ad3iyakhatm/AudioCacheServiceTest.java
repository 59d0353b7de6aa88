/*
 * Runs AudioCacheService against a local HTTP server and checks its jobs through the local
 * broadcasts it sends. setUp fills the audio bytes and starts the server with three paths: audio,
 * HTML, and an audio response held halfway. It also records every cache broadcast in received and
 * clears the static map registry. Each test binds a service with start, which switches to a cache
 * file and waits for its answer, then drives the service and waits with await, which consumes the
 * matching broadcast. tearDown releases held responses, destroys the services and stops the
 * server.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import com.prisanix.ad3iyakhatm.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService's jobs, run through its own loader, saver, updater and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Short names are appended to these prefixes: extras such as FROM_URI and TO_PATH, and
   * broadcasts such as DOWNLOADED.
   */
  private static final String EXTRA = "com.prisanix.ad3iyakhatm.extra.";
  private static final String CACHE = "com.prisanix.ad3iyakhatm.AudioCache.broadcast.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[] audio = new byte[50_000];
  /**
   * Holds back the second half of /held.mp3; a test or tearDown counts it down, so no server
   * thread stays blocked.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Holds every matching broadcast in arrival order; await removes what it takes, so each
   * broadcast satisfies only one wait.
   */
  private final List<Intent> received = new ArrayList<>();
  /**
   * Holds the services bound by start or added by a test; tearDown destroys them all.
   */
  private final List<AudioCacheService> services = new ArrayList<>();
  private Host host;
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    // (byte) i wraps, so the bytes run 0..127 and then -128..-1 over and over; index 300 holds 44,
    // which makes a truncated or reordered copy fail assertArrayEquals.
    for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
    // Port 0 lets the system pick a free port; url reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A thread pool lets a held exchange wait without stalling the other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/a.mp3", exchange -> send(exchange, "audio/mpeg", false));
    server.createContext("/page.mp3", exchange -> send(exchange, "text/html", false));
    server.createContext("/held.mp3", exchange -> send(exchange, "audio/mpeg", true));
    server.start();
    IntentFilter filter = new IntentFilter();
    for (String action : List.of("ALREADY_IN_CACHE", "LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR")) {
      filter.addAction(CACHE + action);
    }
    filter.addAction(AudioCacheLoader.BROADCAST_LOADED);
    // With CATEGORY_DEFAULT in the filter, intents that carry that category match; intents with no
    // category match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    // maps outlive a service in the static registry; each test starts as a new process would
    for (String name : List.of("dl.dat", "a.dat", "b.dat", "saved.dat", "home.dat", "bad.dat")) {
      AudioCacheService.registerCacheMap(name, null);
    }
  }

  @After
  public void tearDown() {
    release.countDown();
    for (AudioCacheService service : services) service.onDestroy();
    server.stop(0);
  }

  /** The body; a held one stops halfway until the test releases it (or ends). */
  private void send(HttpExchange exchange, String type, boolean held) {
    try (OutputStream out = exchange.getResponseBody()) {
      exchange.getResponseHeaders().set("Content-Type", type);
      // Announces the full length but sends and flushes only half, 25 000 of 50 000 bytes, so the
      // client has a partial body while a held response waits.
      exchange.sendResponseHeaders(200, audio.length);
      out.write(audio, 0, audio.length / 2);
      out.flush();
      if (held) release.await();
      out.write(audio, audio.length / 2, audio.length / 2);
    } catch (Exception e) {
      // the client went away
    }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Binds as Podcast23417_Episode does and waits for the loader's answer. */
  private AudioCacheService start(Host host, String cacheFile, String answer) throws Exception {
    AudioCacheService cache = host.service(AudioCacheService.class);
    services.add(cache);
    cache.switchCache(cacheFile);
    // Callers pass ERROR because their cache file does not exist yet, and a missing file is
    // answered with ERROR.
    await(host, answer, null);
    return cache;
  }

  /** Takes the first broadcast with this action (and uri), waiting up to 10 s. */
  private Intent await(Host host, String action, String uri) throws Exception {
    // A one-element array is used because the lambda can only write through an effectively final
    // holder.
    Intent[] found = new Intent[1];
    host.until(() -> {
      for (Intent intent : received) {
        if (intent.getAction().equals(CACHE + action)
            && (uri == null || uri.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
          found[0] = intent;
          // Removing the intent means a later await for the same action needs a new broadcast;
          // remove returns true, which ends the wait.
          return received.remove(intent);
        }
      }
      return false;
    });
    // found stays null only when until gave up without a match.
    if (found[0] == null) throw new AssertionError("no " + action);
    return found[0];
  }

  /** Writes a file into the cache folder and records it in dl.dat's map as uri's cached copy. */
  private File putCached(AudioCacheService cache, String uri, String name) throws Exception {
    File file = new File(cache.getCacheDirectory(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), audio);
    // Writes into dl.dat's map, so this helper fits only tests whose start used dl.dat.
    AudioCacheMap map = AudioCacheService.findCacheMap("dl.dat");
    map.setFilePath(uri, file.getPath());
    map.setCached(uri, true);
    return file;
  }

  private long startedDownloads() {
    // Counts the FileDownloader start requests the shadow application recorded, whether or not
    // they have run yet.
    return shadowOf(app).getAllStartedServices().stream()
        .filter(i -> i.getComponent().getClassName().equals(FileDownloader.class.getName())).count();
  }

  @Test
  public void downloadCachesTheFileAndSavesTheCache() throws Exception {
    AudioCacheService cache = start(host, "dl.dat", "ERROR");
    String uri = url("/a.mp3");
    // true means the download was queued, and the state is already QUEUED before any byte arrives.
    assertTrue(cache.download(uri, false));
    assertEquals(CacheState.QUEUED, cache.getState(uri));

    String path = await(host, "DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH");
    assertEquals(cache.getFilePath(uri), path);
    // The downloaded copy is stored under the cache folder, and its path is the one the map
    // stores.
    assertTrue(path.startsWith(cache.getCacheDirectory()));
    assertTrue(cache.isCached(uri));
    assertEquals(CacheState.DOWNLOADED, cache.getState(uri));
    assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
    await(host, "SAVED", null);
    // Reading the file back from disk shows that the save happened, not just the change to the map
    // in memory.
    assertTrue(AudioCacheLoader.readCacheFile(app, "dl.dat").isCached(uri));
  }

  @Test
  public void cancelStopsTheDownload() throws Exception {
    AudioCacheService cache = start(host, "dl.dat", "ERROR");
    String uri = url("/held.mp3");
    cache.download(uri, false);
    // The held response stops halfway, so the download is still running when it is cancelled.
    await(host, "DOWNLOADING", uri);

    cache.cancelDownload(uri);
    assertTrue(host.until(() -> cache.getState(uri) == CacheState.CANCELLED));
    assertFalse(cache.isCached(uri));
    // The partial file at the map's path is removed as well.
    assertFalse(new File(cache.getFilePath(uri)).exists());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    AudioCacheService cache = start(host, "dl.dat", "ERROR");
    String uri = url("/a.mp3");
    File file = putCached(cache, uri, "a.mp3");
    // marking it deleted and back only flips the flag
    cache.setDeleted(uri, true);
    assertFalse(cache.isCached(uri));
    cache.setDeleted(uri, false);

    // Delete is sent as a started intent keyed by FROM_URI, not as a method call.
    app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", uri));
    assertEquals(file.getPath(), await(host, "DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(cache.isCached(uri));
    // After deletion the uri stays known, with state READY rather than NONE.
    assertEquals(CacheState.READY, cache.getState(uri));
  }

  @Test
  public void savedCacheLoadsInAFreshService() throws Exception {
    AudioCacheService cache = start(host, "saved.dat", "ERROR");
    // 4321 is a marker value that is checked again after the reload.
    cache.setProgress("http://x/1.mp3", 4321, CacheState.DOWNLOADED);
    Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
        .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
    app.startService(save);
    host.runStarted();
    // a change made while that save runs is written by the next save-if-changed
    Thread.sleep(5);
    cache.setState("http://x/2.mp3", CacheState.DOWNLOADING);
    assertEquals("saved.dat", await(host, "SAVED", null).getStringExtra(EXTRA + "FILENAME"));
    // Sending the same save-if-changed again writes the DOWNLOADING state that was set during the
    // first save.
    app.startService(save);
    await(host, "SAVED", null);
    // The service is destroyed and its map dropped from the registry, so the fresh service has to
    // read saved.dat from disk.
    cache.onDestroy();
    services.remove(cache);
    AudioCacheService.registerCacheMap("saved.dat", null);

    AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    services.add(fresh);
    fresh.switchCache("saved.dat");
    await(host, "LOADED", null);
    assertEquals(4321, fresh.getProgress("http://x/1.mp3"));
    assertEquals(CacheState.DOWNLOADED, fresh.getState("http://x/1.mp3"));
    // a download that was running when saved is not running any more
    assertEquals(CacheState.READY, fresh.getState("http://x/2.mp3"));
  }

  @Test
  public void loadOfAFileThatIsNotCurrentCanBeRepeated() throws Exception {
    start(host, "dl.dat", "ERROR");
    AudioCacheSaver.writeCacheFile(app, "a.dat", new AudioCacheMap(10, null));
    // Runs twice to show that one finished load of a non-current file does not block a repeat;
    // removeIf consumes each BROADCAST_LOADED, so the second pass needs its own.
    for (int i = 0; i < 2; i++) {
      app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
          .putExtra(EXTRA + "FILENAME", "a.dat"));
      assertTrue(host.until(() -> received.removeIf(intent -> intent.getAction().equals(AudioCacheLoader.BROADCAST_LOADED))));
    }
  }

  @Test
  public void loadAndMergeFoldsTheOtherFileInOnce() throws Exception {
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setFilePath("http://x/1.mp3", "/podcasts/1.mp3");
    other.setCached("http://x/1.mp3", true);
    AudioCacheSaver.writeCacheFile(app, "podcast.dat", other);
    AudioCacheService cache = start(host, "home.dat", "ERROR");
    // Progress 77 exists only in home.dat's map, so the merge can be shown to keep it.
    cache.setProgress("http://x/1.mp3", 77);

    cache.loadAndMerge("podcast.dat");
    // The LOADED broadcast names the merged file, not the current one.
    assertEquals("podcast.dat", await(host, "LOADED", null).getStringExtra(EXTRA + "FILENAME"));
    assertTrue(cache.isCached("http://x/1.mp3"));
    // The path and cached flag come from podcast.dat, while progress 77 is kept from home.dat.
    assertEquals("/podcasts/1.mp3", cache.getFilePath("http://x/1.mp3"));
    assertEquals(77, cache.getProgress("http://x/1.mp3"));
    // Once merged, podcast.dat is deleted from storage and its registry entry is gone.
    assertTrue(host.until(() -> !app.getFileStreamPath("podcast.dat").exists()));
    assertNull(AudioCacheService.findCacheMap("podcast.dat"));
    // marked not found: not loaded again
    cache.loadAndMerge("podcast.dat");
    // No service start is queued for the second request.
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
    AudioCacheService cache = start(host, "a.dat", "ERROR");
    String uri = url("/held.mp3");
    cache.download(uri, false);
    await(host, "DOWNLOADING", uri);
    // Switches cache files while a download recorded in a.dat is still running; the release then
    // lets it finish.
    cache.switchCache("b.dat");
    release.countDown();

    String path = await(host, "DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH");
    // b.dat's map, now the current one, does not gain the entry.
    assertFalse(cache.isCached(uri));
    // a.dat on disk holds the result even though a.dat is no longer current.
    AudioCacheMap saved = AudioCacheLoader.readCacheFile(app, "a.dat");
    assertTrue(saved.isCached(uri));
    assertEquals(path, saved.getFilePath(uri));
    assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
  }

  @Test
  public void htmlResponseIsRefusedWithError() throws Exception {
    AudioCacheService cache = start(host, "dl.dat", "ERROR");
    String uri = url("/page.mp3");
    // The server answers with text/html, which the download refuses.
    cache.download(uri, false);

    await(host, "ERROR", null);
    assertTrue(host.until(() -> cache.getState(uri) == CacheState.ERROR));
    assertFalse(cache.isCached(uri));
    // No file is left at the map's path.
    assertFalse(new File(cache.getFilePath(uri)).exists());
  }

  @Test
  public void missingOrBrokenCacheFileGivesAnEmptyCacheAndError() throws Exception {
    // Writes a cache file whose contents are not a valid cache.
    Files.write(app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes());
    AudioCacheService cache = start(host, "bad.dat", "ERROR");
    // The service still starts, with an empty map, so any uri, here the file's own text, is NONE.
    assertEquals(CacheState.NONE, cache.getState("not a cache"));

    app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
        .putExtra(EXTRA + "FILENAME", "missing.dat"));
    await(host, "ERROR", null);
  }

  @Test
  public void downloadRules() throws Exception {
    AudioCacheService cache = start(host, "dl.dat", "ERROR");
    // already in the cache: READY, no download
    String cached = url("/a.mp3");
    File file = putCached(cache, cached, "cached.mp3");
    assertTrue(cache.download(cached, false));
    assertEquals(file.getPath(), await(host, "ALREADY_IN_CACHE", cached).getStringExtra(EXTRA + "TO_PATH"));
    assertEquals(CacheState.READY, cache.getState(cached));
    // No FileDownloader was started, because the cached copy answered the request.
    assertEquals(0, startedDownloads());

    // no network: nothing queued
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The current network info is kept so it can be restored for the rest of the test.
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    // A null active network is how the shadow reports being offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertFalse(cache.download(url("/b.mp3"), false));
    assertEquals(CacheState.NONE, cache.getState(url("/b.mp3")));
    shadowOf(connectivity).setActiveNetworkInfo(online);

    // a pending uri is not downloaded twice; when the one download ends after the requests above,
    // the cache is saved and the download notification is gone
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    String held = url("/held.mp3");
    assertTrue(cache.download(held, false));
    // A second request for the same pending uri also returns true but starts nothing new, whatever
    // its second argument.
    assertTrue(cache.download(held, true));
    assertEquals(1, startedDownloads());
    // The download notification shows while the single download is running.
    assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    release.countDown();
    await(host, "DOWNLOADED", held);
    await(host, "SAVED", null);
    assertTrue(AudioCacheLoader.readCacheFile(app, "dl.dat").isCached(held));
    assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
  }
}
