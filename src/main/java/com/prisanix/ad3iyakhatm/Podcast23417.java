/*
 * Shows the podcast's episode titles in a list and opens the episode screen for the row tapped.
 * onCreate builds the list and registers a local receiver for the manager's three playlist
 * broadcasts before it starts the load, so the reply cannot arrive before anything is listening. A
 * NOT_LOADED reply leads to expandPlaylist, which starts the manager's expand-and-save job with
 * four array resources. A LOADED or EXPANDED reply leads to showTitles, which copies the manager's
 * current playlist into the adapter. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.prisanix.ad3iyakhatm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the podcast's episodes and opens Podcast23417_Episode for the one tapped.
 * The playlist is loaded from its file or, when there is none, expanded from the shipped arrays
 * and saved.
 */
public class Podcast23417 extends AppCompatActivity {
  /**
   * The same file name goes to the load and to the save after expanding, so a playlist expanded
   * and saved once is what the next launch loads.
   */
  static final String PLAYLIST_ID = "Podcast23417";
  static final String PLAYLIST_FILENAME = "Podcast23417_playlist.json";

  /**
   * Holds the titles in playlist order, so a row's position is also its track index.
   */
  private ArrayAdapter<String> adapter;

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The filter admits only three actions, so anything else here is LOADED or EXPANDED, and
      // both end in a refreshed list.
      if (Podcast23417_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
        expandPlaylist();
      } else {
        showTitles();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.Podcast23417_activity_title);
    adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView listView = new ListView(this);
    listView.setId(android.R.id.list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is sent as the track index; this holds only while showTitles adds items
        // from index 0 without gaps.
        startActivity(new Intent(Podcast23417.this, Podcast23417_Episode.class)
            .putExtra("TRACK_INDEX", position));
      }
    });
    setContentView(listView);

    // The manager's broadcasts carry CATEGORY_DEFAULT, so the filter must too.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Podcast23417_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(Podcast23417_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(Podcast23417_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

    startService(Podcast23417_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
  }

  @Override
  protected void onDestroy() {
    // Unregistering here keeps later broadcasts from reaching an activity that has been destroyed.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    super.onDestroy();
  }

  // Makes an empty playlist current and has the manager fill it from the shipped arrays and save it.
  private void expandPlaylist() {
    Podcast23417_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID,
        getString(R.string.Podcast23417_activity_title)).toPlaylist());
    Intent intent = new Intent(Podcast23417_PlaylistManager.ACTION_EXPAND, null, this,
        Podcast23417_PlaylistManager.class);
    // Only resource ids go into the intent; the manager reads the arrays from them.
    intent.putExtra(Podcast23417_PlaylistManager.EXTRA_FILES_RES_ID, R.array.podcast23417_files);
    intent.putExtra(Podcast23417_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.podcast23417_titles);
    intent.putExtra(Podcast23417_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
        R.array.podcast23417_descriptions);
    intent.putExtra(Podcast23417_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
        R.array.podcast23417_track_types);
    intent.putExtra(Podcast23417_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
    // Saving after expanding writes PLAYLIST_FILENAME, so the next load finds the file instead of
    // answering NOT_LOADED again.
    intent.putExtra(Podcast23417_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
  }

  private void showTitles() {
    Playlist playlist = Podcast23417_PlaylistManager.getCurrentPlaylist();
    // Clearing first means a second broadcast, such as EXPANDED after LOADED, replaces the titles
    // instead of appending a second copy.
    adapter.clear();
    // A null current playlist ends the loop at once and leaves the list empty.
    for (int i = 0; playlist != null && i < playlist.getItemCount(); i++) {
      adapter.add(playlist.getItem(i).title);
    }
  }

  /**
   * The intent that AudioCacheService sends once the track is downloaded: AudioService plays the
   * track of the current playlist. groupId keeps each download's intent apart; the playlist and
   * title are not needed for that.
   */
  static PendingIntent createAutoPlayIntent(Context context, Playlist playlist, int trackIndex,
      String title, int groupId) {
    Intent intent = new Intent("com.prisanix.ad3iyakhatm.audio.action.PLAY", null,
        context.getApplicationContext(), AudioService.class);
    intent.putExtra("com.prisanix.ad3iyakhatm.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.prisanix.ad3iyakhatm.extra.PLAYER_TYPE", 2);
    // FLAG_UPDATE_CURRENT makes a later call with the same groupId overwrite the extras of the
    // existing pending intent; FLAG_IMMUTABLE is added only from API 23, where the flag exists.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    // groupId is the request code, so downloads with groupIds 1 and 2 get two separate pending
    // intents, while two calls with 1 share one that carries the extras of the later call.
    return PendingIntent.getService(context, groupId, intent, flags);
  }
}
