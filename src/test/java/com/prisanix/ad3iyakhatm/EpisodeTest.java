/*
 * Opens the Episode screen on the second of three tracks, using a playlist placed straight into
 * the manager's static current playlist. It then checks the texts, the play control, the control
 * colour and the Up navigation. The Host is built first because its constructor resets the local
 * broadcast manager and registers the audio and cache services' binders, so the screen's bindings
 * get answered.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
  @Test
  public void episodeScreenShowsTheTappedTrack() {
    Application app = RuntimeEnvironment.getApplication();
    // Kept only for its constructor's side effects; the instance itself is never used.
    new Host();

    Playlist playlist = new Playlist.PlaylistExpander("podcast", "Podcast")
        .setTracks(new String[] { "https://127.0.0.1/1.mp3", "https://127.0.0.1/2.mp3", "https://127.0.0.1/3.mp3" },
            new String[] { "One", "Two", "Three" }, new String[] { "d1", "About two", "d3" },
            new String[] { "audio", "audio", "audio" })
        .toPlaylist();
    // Set directly after building, so the date text must show this string verbatim even though it
    // is not a date.
    playlist.getItem(1).pubDate = "the second Tuesday";
    Podcast23417_PlaylistManager.setCurrentPlaylist(playlist);

    Podcast23417_Episode episode = Robolectric.buildActivity(Podcast23417_Episode.class,
        new Intent(app, Podcast23417_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
    // Runs the work posted to the main looper during setup, so the views hold their final values
    // before the asserts.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("Two", text(episode, R.id.title_text));
    // TRACK_INDEX 1 is zero-based, so it shows as track 2 out of the 3 tracks given.
    assertEquals("2 of 3", text(episode, R.id.track_text));
    assertEquals("the second Tuesday", text(episode, R.id.date_text));
    assertEquals("About two", text(episode, R.id.description_text));
    assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    // The toolbar theme's icon colour (white on the dark toolbar) reaches the controls.
    assertEquals(Color.WHITE, ((TextView) episode.findViewById(R.id.time_current)).getCurrentTextColor());

    // The Up arrow shows and is handled, going to the launcher.
    ActionBar actionBar = episode.getSupportActionBar();
    assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    // clickMenuItem returns whether the screen handled the Home item.
    assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
    assertEquals(new ComponentName(app, Podcast23417.class),
        episode.getSupportParentActivityIntent().getComponent());
  }

  private static String text(Podcast23417_Episode episode, int id) {
    return ((TextView) episode.findViewById(id)).getText().toString();
  }
}
