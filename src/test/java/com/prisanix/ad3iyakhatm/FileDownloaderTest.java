/*
 * Runs the FileDownloader service against a local HTTP server and records every broadcast it sends
 * through the local broadcast manager. Each test starts the service with the extras the cache
 * service would send. It then polls the recorded broadcasts by action and source URI, idling the
 * main looper on each pass so they arrive. The server has three paths: a fixed audio body, an HTML
 * page, and an endless slow stream that stops only when tearDown opens the release latch.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  /**
   * Prefixes that must match the service's extra and broadcast names exactly; every key and action
   * here is built by appending to them.
   */
  private static final String EXTRA = "com.prisanix.ad3iyakhatm.extra.";
  private static final String BROADCAST = "com.prisanix.ad3iyakhatm.FileDownloader.broadcast.";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Filled in setUp with i cast to a byte, so the body repeats 0 to 127 then -128 to -1. A
   * truncated or reordered copy therefore fails the byte comparison.
   */
  private final byte[] audio = new byte[100_000];
  private final List<Intent> received = new ArrayList<>();
  /**
   * Holds the slow stream open; counting it down ends the handler's write loop.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Counts hits on /a.mp3, so the cancel test can prove that a dropped download never reached the
   * server.
   */
  private final AtomicInteger audioRequests = new AtomicInteger();
  /**
   * Written on a server thread and read on the test thread, hence volatile.
   */
  private volatile String acceptHeader;
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
    // Port 0 lets the system choose a free port; url() reads the actual port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Gives each exchange its own thread, so the never-ending slow stream does not hold up other
    // requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/a.mp3", exchange -> {
      audioRequests.incrementAndGet();
      acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
      send(exchange, "audio/mpeg", audio);
    });
    server.createContext("/page", exchange -> send(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
    // 1 KB every 20 ms, until the client goes away or the test ends
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // Declares 10,000,000 bytes. At 1 KB per 20 ms that takes over three minutes, far longer
      // than any wait here, so the download is still running when it is cancelled.
      exchange.sendResponseHeaders(200, 10_000_000);
      try (OutputStream out = exchange.getResponseBody()) {
        // await returns false after each 20 ms without a release, so another kilobyte is written;
        // it returns true once tearDown counts down.
        while (!release.await(20, TimeUnit.MILLISECONDS)) {
          out.write(new byte[1024]);
          out.flush();
        }
      } catch (Exception e) {
        // the client went away
      }
    });
    server.start();

    IntentFilter filter = new IntentFilter();
    // Registers all five actions; await tells them apart by action and FROM_URI.
    for (String action : List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")) filter.addAction(BROADCAST + action);
    // Every category a broadcast carries must be in the filter for it to match, so the default
    // category is allowed here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            received.add(intent);
          }
        }, filter);
  }

  @After
  public void tearDown() {
    // Released before stopping, so the slow handler leaves its loop.
    release.countDown();
    server.stop(0);
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  // the intent AudioCacheService.downloadFile sends
  private Intent download(String path, File toPath) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
    intent.putExtra(EXTRA + "FROM_URI", url(path));
    intent.putExtra(EXTRA + "TO_PATH", toPath.getPath());
    intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
    intent.putExtra(EXTRA + "AUTOPLAY", true);
    intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat");
    // Listing text/html as unacceptable is what makes the /page response refused.
    return intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
  }

  private Intent cancel(String path) {
    return new Intent("com.prisanix.ad3iyakhatm.FileDownloader.action.CANCEL", null,
        RuntimeEnvironment.getApplication(), FileDownloader.class).putExtra(EXTRA + "FROM_URI", url(path));
  }

  /** Waits up to 10 s for a broadcast with this action and uri. */
  private Intent await(String action, String path) throws InterruptedException {
    String fromUri = url(path);
    // 1000 passes of 10 ms each. Every pass idles the main looper so pending local broadcasts
    // reach received, then scans the whole list in arrival order.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent : received) {
        // Matching on FROM_URI as well keeps broadcasts for another download in the same list from
        // satisfying the wait.
        if (intent.getAction().equals(BROADCAST + action)
            && fromUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) return intent;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no " + action + " for " + fromUri);
  }

  private void awaitStopped(FileDownloader service) throws InterruptedException {
    // Polls with the same 1000 × 10 ms limit, then asserts, so a timeout fails here.
    for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void downloadArrivesAtToPathWithProgressThenDownloaded() throws Exception {
    File toPath = new File(folder.getRoot(), "a.mp3");
    ServiceController<FileDownloader> controller =
        Robolectric.buildService(FileDownloader.class, download("/a.mp3", toPath)).create().startCommand(0, 1);

    Intent downloaded = await("DOWNLOADED", "/a.mp3");
    assertEquals(toPath.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
    assertEquals("audio_cache.dat", downloaded.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    // DOWNLOADING must be the very first broadcast, before any PROGRESS.
    assertEquals(BROADCAST + "DOWNLOADING", received.get(0).getAction());
    // The broadcast just before DOWNLOADED must be a final PROGRESS reporting 100,000 bytes out of
    // 100,000.
    Intent progress = received.get(received.indexOf(downloaded) - 1);
    assertEquals(BROADCAST + "PROGRESS", progress.getAction());
    assertEquals(audio.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
    assertEquals(audio.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    assertEquals("audio/*", acceptHeader);
    assertArrayEquals(audio, Files.readAllBytes(toPath.toPath()));
    // Only the target file remains, so no partial or temporary file is left beside it.
    assertArrayEquals(new String[] {"a.mp3"}, folder.getRoot().list());
    awaitStopped(controller.get());
  }

  @Test
  public void htmlResponseIsRefusedWithErrorAndNoFile() throws Exception {
    File toPath = new File(folder.getRoot(), "page.mp3");
    Robolectric.buildService(FileDownloader.class, download("/page", toPath)).create().startCommand(0, 1);

    // /page answers text/html, which is on the unacceptable list. The service reports an error
    // with a message and creates nothing, not even an empty file.
    assertNotNull(await("ERROR", "/page").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertEquals(0, folder.getRoot().list().length);
  }

  @Test
  public void cancelDropsQueuedUriAndStopsRunningDownload() throws Exception {
    File slowPath = new File(folder.getRoot(), "slow.mp3");
    ServiceController<FileDownloader> controller =
        Robolectric.buildService(FileDownloader.class, download("/slow.mp3", slowPath)).create().startCommand(0, 1);
    // The first PROGRESS proves the slow download is running before the next intents arrive.
    await("PROGRESS", "/slow.mp3");
    // Start id 2 queues a.mp3 behind the running slow download.
    controller.withIntent(download("/a.mp3", new File(folder.getRoot(), "a.mp3"))).startCommand(0, 2);

    // Cancelling a.mp3 while it waits removes it from the queue; audioRequests staying 0 below
    // shows it was never requested.
    controller.withIntent(cancel("/a.mp3")).startCommand(0, 3);
    await("CANCELLED", "/a.mp3");
    controller.withIntent(cancel("/slow.mp3")).startCommand(0, 4);
    // Cancelling the running download stops it; the empty folder afterwards shows its partial file
    // is removed.
    await("CANCELLED", "/slow.mp3");

    // With nothing left to do, the service stops itself.
    awaitStopped(controller.get());
    assertEquals(0, audioRequests.get());
    assertEquals(0, folder.getRoot().list().length);
  }
}
