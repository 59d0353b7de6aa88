/*
 * Checks that picking the download play mode on the preferences screen reaches an episode screen
 * that was already open when it next comes forward. The episode starts in STREAM and its
 * preferences menu item starts PodcastPreferences. The ListPreference under DEFAULT_PLAY_MODE in
 * that screen's fragment is switched to DOWNLOAD, and Up closes the screen. The episode is then
 * stopped and restarted, after which its playMode field must read DOWNLOAD.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
  @Test
  public void downloadModePickedInPreferencesIsUsedOnTheEpisodesNextStart() throws Exception {
    // Only the construction of Host matters here, since the object is never kept.
    new Host();
    ActivityController<Podcast23417_Episode> episode =
        Robolectric.buildActivity(Podcast23417_Episode.class).setup();
    assertEquals(PlayMode.STREAM, ReflectionHelpers.getField(episode.get(), "playMode"));

    shadowOf(episode.get()).clickMenuItem(R.id.preferences);
    Intent opened = shadowOf(episode.get()).getNextStartedActivity();
    // Robolectric records the started intent without launching it, so the test builds the
    // preferences activity from that intent itself.
    assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
    PodcastPreferences preferences =
        Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
    assertEquals(preferences.getString(R.string.options_menu_preferences),
        preferences.getSupportActionBar().getTitle());
    PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences
        .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference list = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Stream", list.getSummary().toString());

    // What the list's dialog does when an entry is picked.
    if (list.callChangeListener("DOWNLOAD")) {
      list.setValue("DOWNLOAD");
    }
    assertEquals("Download, then play", list.getSummary().toString());

    shadowOf(preferences).clickMenuItem(android.R.id.home);
    assertTrue(preferences.isFinishing());

    // Taking the episode through stop, restart and resume makes whatever it reads on coming
    // forward run again.
    episode.pause().stop().restart().start().resume();
    assertEquals(PlayMode.DOWNLOAD, ReflectionHelpers.getField(episode.get(), "playMode"));
  }
}
