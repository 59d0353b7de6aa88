package com.prisanix.ad3iyakhatm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Keeps list preference summaries in step with their values while the screen is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  // Key of the preference that stores the default PlayMode as a string.
  protected static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

  private ListPreference playModePreference;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    // Keep the play mode preference so its summary can be updated.
    playModePreference = (ListPreference) findPreference(DEFAULT_PLAY_MODE);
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
    // playModePreference must have been found in onCreatePreferences(); a screen without DEFAULT_PLAY_MODE fails
    // here.
    super.onResume();
    // Show the current entry as the summary.
    playModePreference.setSummary(playModePreference.getEntry().toString());

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Only ListPreference results are handled; anything else, including null, is skipped.
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }
}
