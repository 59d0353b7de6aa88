/*
 * Hosts the preferences screen. The activity inflates its layout, puts a
 * PodcastPreferencesFragment in the content container, and sets up the toolbar as an action bar
 * whose home button closes the screen. getDefaultPlayMode() lets other code read the stored
 * default play mode without opening the screen.
 */
package com.prisanix.ad3iyakhatm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  /**
   * Reads the PlayMode name stored under DEFAULT_PLAY_MODE in the default preferences, and returns
   * STREAM when nothing is stored. A stored string that names no PlayMode constant makes valueOf()
   * throw IllegalArgumentException.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    PlayMode mode = PlayMode.STREAM;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs != null) {
      mode = PlayMode.valueOf(prefs.getString(
          PodcastPreferencesFragment.DEFAULT_PLAY_MODE, mode.name()));
    }

    return mode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);

    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // The up arrow only finishes the activity, which returns to whatever started it.
    if (itemId == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    AdManager.onActivityStopped(this);
  }
}
