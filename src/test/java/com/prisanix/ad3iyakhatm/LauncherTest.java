/*
 * Starts the launcher screen twice against the real playlist manager. The first start has no saved
 * playlist; the second uses the one the first start saved. It checks the intents each start sends,
 * the listed titles, and the episode intent that a tap opens.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  /** Starts the launcher and runs the manager for each intent it starts; returns how many. */
  private static int start(ActivityController<Podcast23417> controller) {
    controller.setup();
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    int count = 0;
    // getNextStartedService is polled again after each handled intent, so intents the launcher
    // starts in reply to a broadcast are counted too.
    for (Intent intent; (intent = application.getNextStartedService()) != null; count++) {
      PlaylistManagerTest.handle(intent);
    }
    return count;
  }

  @Test
  public void listsTheShippedEpisodesAndOpensTheTappedOne() {
    // Clears the static playlist so the launcher finds none in memory.
    Podcast23417_PlaylistManager.setCurrentPlaylist(null);
    String[] titles = RuntimeEnvironment.getApplication().getResources()
        .getStringArray(R.array.podcast23417_titles);
    // No saved playlist: LOAD, then EXPAND from the shipped arrays (and save).
    ActivityController<Podcast23417> controller = Robolectric.buildActivity(Podcast23417.class);
    assertEquals(2, start(controller));
    ListView list = controller.get().findViewById(android.R.id.list);
    ListAdapter adapter = list.getAdapter();
    assertEquals(titles.length, adapter.getCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], adapter.getItem(i));
    }
    // Tapping position 1 must open the episode screen with TRACK_INDEX 1.
    list.performItemClick(null, 1, 1);
    Intent episode = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Podcast23417_Episode.class.getName(), episode.getComponent().getClassName());
    assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    controller.destroy();

    // The next start loads the saved playlist.
    Podcast23417_PlaylistManager.setCurrentPlaylist(null);
    controller = Robolectric.buildActivity(Podcast23417.class);
    // Only LOAD this time: the loaded playlist needs no expansion.
    assertEquals(1, start(controller));
    list = controller.get().findViewById(android.R.id.list);
    assertEquals(titles[2], list.getAdapter().getItem(2));
    controller.destroy();
  }
}
