/*
 * Drives the Episode screen through the Host, so the screen's binds reach the one AudioService
 * instance the tests read. playFirstTrack sets up a two-track playlist with media info registered
 * for both files. It opens the screen on track 0, delivers the pending work with a single Host
 * pass, taps play and waits for playback. Each test then acts on the screen and checks both the
 * service state and the views.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Play, pause, stop, rewind and seek from the Episode screen, with the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
  /**
   * Built per test instance, so each test gets fresh services and a fresh local broadcast manager.
   */
  private final Host host = new Host();
  /**
   * Already created by the Host constructor, so this is the same instance the screen binds to.
   */
  private final AudioService audio = host.service(AudioService.class);
  private ActivityController<Podcast23417_Episode> screen;
  private Podcast23417_Episode episode;

  /** Ends the screen and the services, whose players and static state would outlive the test. */
  @After
  public void tearDown() {
    if (screen != null) {
      // Pause, stop, then destroy, in the order of the activity lifecycle.
      screen.pause().stop().destroy();
    }
    host.service(AudioCacheService.class).onDestroy();
    audio.onDestroy();
    Podcast23417_PlaylistManager.setCurrentPlaylist(null);
  }

  /** Opens the first of two downloaded episodes (60 s each) and taps play. */
  private void playFirstTrack() throws Exception {
    String[] files = { "/sdcard/Podcasts/one.mp3", "/sdcard/Podcasts/two.mp3" };
    for (String file : files) {
      // Robolectric's media player needs media info for each data source; each file reports a
      // 60,000 ms duration and no preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
    Podcast23417_PlaylistManager.setCurrentPlaylist(
        new Playlist.PlaylistExpander("podcast", "Podcast").setTracks(files, files, null, null).toPlaylist());
    screen = Robolectric.buildActivity(Podcast23417_Episode.class,
        new Intent(RuntimeEnvironment.getApplication(), Podcast23417_Episode.class).putExtra("TRACK_INDEX", 0))
        .setup();
    episode = screen.get();
    // One Host pass delivers the starts and posted work from the screen's setup before play is
    // tapped.
    host.until(() -> true);
    episode.findViewById(R.id.play).performClick();
    assertTrue(host.until(audio::isPlaying));
  }

  private int visibility(int id) {
    return episode.findViewById(id).getVisibility();
  }

  private String text(int id) {
    return ((TextView) episode.findViewById(id)).getText().toString();
  }

  @Test
  public void playButtonPlaysTheTrack() throws Exception {
    playFirstTrack();
    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    assertEquals(AudioService.PlaybackState.Playing, Podcast23417_PlaylistManager.getCurrentPlaylist().playbackState);
    assertTrue(audio.isLocalPlayback());
    assertEquals(0, audio.playingIndex);
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
    assertEquals(episode.getString(R.string.status_playing), text(R.id.status_text));
    // The 60,000 ms duration reads 1:00.
    assertEquals("1:00", text(R.id.time_total));
  }

  @Test
  public void trackChangeOfAnotherPlaylistLeavesTheScreenOnItsTrack() throws Exception {
    playFirstTrack();
    String[] files = { "/sdcard/Podcasts/one.mp3", "/sdcard/Podcasts/two.mp3" };
    // A second playlist with the same files but another id, handed to the service directly.
    audio.setPlaylist(new Playlist.PlaylistExpander("other", "Other").setTracks(files, files, null, null).toPlaylist());
    RuntimeEnvironment.getApplication().startService(new Intent(AudioService.ACTION_PLAY)
        .setClass(episode, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
    assertTrue(host.until(() -> audio.playingIndex == 1));
    // The screen still shows track 0's title rather than track 1's, because the track change
    // belongs to the other playlist.
    assertEquals(files[0], text(R.id.title_text));
  }

  @Test
  public void pauseButtonPauses() throws Exception {
    playFirstTrack();
    episode.findViewById(R.id.pause).performClick();
    assertTrue(host.until(audio::isPaused));
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals(episode.getString(R.string.status_paused), text(R.id.status_text));
  }

  @Test
  public void stopMenuStops() throws Exception {
    playFirstTrack();
    // Advancing 5 s lets playback and the seek bar move, so the check below sees a reset rather
    // than an untouched bar.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    shadowOf(episode).clickMenuItem(R.id.stop);
    assertTrue(host.until(() -> audio.getState() == AudioService.PlaybackState.Stopped));
    assertFalse(audio.isPrepared());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
  }

  @Test
  public void rewindMenuGoesBackToTheStart() throws Exception {
    playFirstTrack();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    // The bar follows the position in milliseconds, so after 10 s it has reached at least 9,000.
    assertTrue(seekBar.getProgress() >= 9000);
    shadowOf(episode).clickMenuItem(R.id.rewind);
    host.until(() -> true);
    // Checked as under 1,000 ms rather than exactly 0, allowing for playback between the rewind
    // and this read.
    assertTrue(audio.getPosition() < 1000);
    assertEquals(0, seekBar.getProgress());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void seekBarSeeksThePlayer() throws Exception {
    playFirstTrack();
    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would. The 30,000 ms must reach
    // the player and then come back to the bar and the time text.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.until(() -> true);
    assertEquals(30000, audio.getPosition());
    // POSITION_CHANGED moves the bar.
    assertEquals(30000, seekBar.getProgress());
    assertEquals("0:30", text(R.id.time_current));
  }
}
