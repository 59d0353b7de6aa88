/*
 * Holds a podcast's metadata, track list and current index. PlaylistFile writes a playlist to a
 * private JSON file and reads it back, replacing its playlist only after the whole file parses;
 * PlaylistExpander fills a track list from parallel arrays. Both keep a volatile state another
 * thread can set to CANCELLED, which their loops check between steps. The public Playlist
 * constructor and toPlaylist copy the held playlist, so a later load or setTracks does not change
 * a playlist already handed out.
 */
package com.prisanix.ad3iyakhatm;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's tracks and the one being played. Playlists are loaded and saved with PlaylistFile
 * and built from resource arrays with PlaylistExpander, both run by Podcast23417_PlaylistManager.
 */
public class Playlist {
  public String id;
  public String name;
  public String source;
  public String version;
  public String description;
  public String modified;
  /**
   * Saved as the enum name and restored with valueOf; a name no longer in the enum makes load
   * fail.
   */
  public AudioService.PlaybackState playbackState;
  // The screen that shows this playlist's episodes; Podcast23417_Episode matches these.
  public String activityClassName = Podcast23417_Episode.class.getName();
  public String activityClassSuffix = "_Episode";

  /**
   * Copies get their own list, but the AudioItem objects in it are shared with the source
   * playlist.
   */
  private List<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track; setCurrentIndex does not check range, and getCurrentItem returns
   * null for any index out of range.
   */
  private int currentIndex = -1;

  /**
   * Only the nested loader and expander create empty playlists.
   */
  private Playlist() {
  }

  /**
   * Makes a copy of the playlist the file has loaded. The manager passes its service and 0; the
   * copy needs neither.
   */
  public Playlist(PlaylistFile file, Context context, byte flags) {
    // file.playlist must already be set, by a successful load or by the constructor taking a
    // playlist.
    copy(file.playlist, this);
  }

  /**
   * A new item list, so adding or removing tracks in one playlist leaves the other unchanged.
   */
  private static void copy(Playlist from, Playlist to) {
    to.id = from.id;
    to.name = from.name;
    to.source = from.source;
    to.version = from.version;
    to.description = from.description;
    to.modified = from.modified;
    to.playbackState = from.playbackState;
    to.activityClassName = from.activityClassName;
    to.activityClassSuffix = from.activityClassSuffix;
    to.items = new ArrayList<>(from.items);
    to.currentIndex = from.currentIndex;
  }

  public AudioItem getItem(int index) {
    // Out-of-range indexes, including -1, return null instead of throwing.
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int getItemCount() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isSameAs(Playlist other) {
    // Matches by id only, so two playlists with null ids count as the same.
    return other != null && TextUtils.equals(id, other.id);
  }

  /**
   * Saves a playlist to, or loads one from, a JSON file in the app's files directory.
   */
  public static class PlaylistFile {
    /**
     * A load goes PENDING, RUNNING, then LOADED or FAILED; CANCELLED comes only from outside.
     */
    public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

    // Set to CANCELLED from another thread to stop a load in progress.
    public volatile LoadState state = LoadState.PENDING;
    // When the file was saved, in ms since the epoch.
    public long timestamp;
    /**
     * Null until a load succeeds or the constructor is given a playlist; save needs it set.
     */
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /**
     * Overwrites filename in the app's private files directory; a JSON error is rethrown as
     * IOException.
     */
    public void save(Context context, String filename) throws IOException {
      try {
        JSONObject json = new JSONObject();
        // The timestamp is taken and kept even if the write below then fails.
        timestamp = System.currentTimeMillis();
        json.put("timestamp", timestamp);
        // JSONObject.put with a null value stores nothing, so null fields are absent from the file
        // and load reads them back as null.
        json.put("id", playlist.id);
        json.put("name", playlist.name);
        json.put("source", playlist.source);
        json.put("version", playlist.version);
        json.put("description", playlist.description);
        json.put("modified", playlist.modified);
        if (playlist.playbackState != null) {
          // Written only when set; load's has check mirrors this.
          json.put("playbackState", playlist.playbackState.name());
        }
        json.put("activityClassName", playlist.activityClassName);
        json.put("activityClassSuffix", playlist.activityClassSuffix);
        // Saved as is, -1 included, so the reloaded playlist resumes at the same track.
        json.put("currentIndex", playlist.currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          // Each track keeps its fields by name; duration is an int and reloads as 0 when absent.
          tracks.put(new JSONObject()
              .put("file", item.file)
              .put("title", item.title)
              .put("description", item.description)
              .put("pubDate", item.pubDate)
              .put("duration", item.duration)
              .put("artist", item.artist)
              .put("album", item.album)
              .put("trackType", item.trackType));
        }
        json.put("tracks", tracks);
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes("UTF-8"));
        }
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    /**
     * Reads the playlist saved as filename. A missing file throws FileNotFoundException and an
     * unreadable one IOException; a cancelled load returns without a playlist.
     */
    public void load(Context context, String filename) throws IOException {
      // A load cancelled before it starts returns without touching state or the playlist.
      if (isCancelled()) {
        return;
      }
      state = LoadState.RUNNING;
      try (InputStream in = context.openFileInput(filename)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The cancel flag is checked between 8 KiB reads, so a large file stops reading soon after
        // cancel.
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
          bytes.write(buffer, 0, n);
        }
        // State stays CANCELLED and the previous playlist, if any, is kept.
        if (isCancelled()) {
          return;
        }
        // The whole file is decoded as UTF-8, matching save.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist loaded = new Playlist();
        // optString falls back to null for absent keys, which is how save records nulls.
        loaded.id = json.optString("id", null);
        loaded.name = json.optString("name", null);
        loaded.source = json.optString("source", null);
        loaded.version = json.optString("version", null);
        loaded.description = json.optString("description", null);
        loaded.modified = json.optString("modified", null);
        if (json.has("playbackState")) {
          // valueOf throws IllegalArgumentException for an unknown name, caught below as an
          // unreadable file.
          loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        }
        // A file without these keys leaves them null rather than the defaults a new Playlist has.
        loaded.activityClassName = json.optString("activityClassName", null);
        loaded.activityClassSuffix = json.optString("activityClassSuffix", null);
        loaded.currentIndex = json.optInt("currentIndex", -1);
        // tracks and timestamp are required; getJSONArray and getLong throw JSONException when
        // missing.
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          AudioItem item = new AudioItem(track.optString("file", null),
              track.optString("title", null), track.optString("description", null),
              track.optString("trackType", null));
          item.pubDate = track.optString("pubDate", null);
          // optInt defaults to 0 for a missing or non-numeric duration.
          item.duration = track.optInt("duration");
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          loaded.items.add(item);
        }
        timestamp = json.getLong("timestamp");
        // The playlist and LOADED are set only after every field parsed, so a failure partway
        // leaves the previous playlist in place.
        playlist = loaded;
        state = LoadState.LOADED;
      } catch (JSONException | IllegalArgumentException e) {
        state = LoadState.FAILED;
        throw new IOException("Unreadable playlist " + filename, e);
      } catch (IOException e) {
        state = LoadState.FAILED;
        throw e;
      }
    }
  }

  /**
   * Builds a playlist from the files, titles, descriptions and track types of a podcast's
   * resource arrays.
   */
  public static class PlaylistExpander {
    /**
     * An expansion goes PENDING, RUNNING, then EXPANDED, unless cancel sets CANCELLED first.
     */
    public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

    /**
     * Volatile so a cancel from another thread is seen by the loop in setTracks.
     */
    public volatile ExpandState state = ExpandState.PENDING;
    public String source;
    public String version;
    public String description;
    public String modified;
    /**
     * Filled by setTracks and copied out by toPlaylist, never handed out directly.
     */
    private final Playlist playlist = new Playlist();

    public PlaylistExpander(String id, String name) {
      playlist.id = id;
      playlist.name = name;
    }

    // The arrays are matched by index; the files array gives the number of tracks.
    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      // Once cancelled, further calls add nothing and keep the CANCELLED state.
      if (isCancelled()) {
        return this;
      }
      state = ExpandState.RUNNING;
      // e.g. 3 files and 2 titles give three tracks, the third without a title; titles beyond the
      // files are ignored. A second call appends to the tracks already added.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
            at(trackTypes, i)));
      }
      // A cancel during the loop keeps the tracks added so far and leaves the state CANCELLED.
      if (!isCancelled()) {
        state = ExpandState.EXPANDED;
      }
      // Returns this so toPlaylist can follow in one chain.
      return this;
    }

    private static String at(String[] array, int index) {
      // A null array or one shorter than files yields null for that track.
      return array != null && index < array.length ? array[index] : null;
    }

    /**
     * source, version, description and modified are read from the public fields now, not when
     * setTracks ran; the track list is a copy.
     */
    public Playlist toPlaylist() {
      Playlist result = new Playlist();
      copy(playlist, result);
      result.source = source;
      result.version = version;
      result.description = description;
      result.modified = modified;
      return result;
    }

    public void cancel() {
      // Takes effect at the next check in setTracks; tracks already added stay.
      state = ExpandState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }
  }
}
