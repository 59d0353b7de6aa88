package com.prisanix.ad3iyakhatm;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps list preference summaries in step with their values while the screen is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  // Key of the preference that stores the default PlayMode as a string.
  protected static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

  private ListPreference playModePreference;

  @Override
  public final void a() {
    // Make sure we call this within the Activity's Lifecycle
    if (this.a == null) {
      throw new RuntimeException(
          "This should be called after super.onCreate.");
    }
    final PreferenceScreen screen =
        this.a.a(d_3, b());
    PreferenceManager prefManager = this.a;
    // Replace the preference screen if it changed.
    boolean result = false;
    if (screen != prefManager.c) {
      if (prefManager.c != null) {
        prefManager.c.l();
      }
      prefManager.c = screen;
      result = true;
    }
    if (result && screen != null) {
      // Post a message to bind the new preferences unless one is already pending.
      b = true;

      if (c) {
        if (!e.hasMessages(1)) {
          e.obtainMessage(1).sendToTarget();
        }
      }
    }

    // Keep the play mode preference so its summary can be updated.
    playModePreference = (ListPreference) b().c(DEFAULT_PLAY_MODE);
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      // Paired with the registration in onResume(), so changes made while paused are not delivered
      // here.
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    // playModePreference must have been found in a(); a screen without DEFAULT_PLAY_MODE fails
    // here.
    super.onResume();
    // Show the current entry as the summary.
    playModePreference.a((CharSequence) playModePreference.f().toString());

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Only ListPreference results are handled; anything else, including null, is skipped.
    Preference pref = a(key);
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.a(listPref.f());
    }
  }
}
