/*
 * A Parcelable value object for one track. The file string, together with trackType, decides where
 * the track comes from: a remote http(s) address, a device file ("file:" or an absolute path), or
 * anything else, such as a resource URI bundled with the app. An external track is never treated
 * as local, downloaded or downloadable. Fields go into a Parcel in a fixed order, which the
 * private constructor reads back.
 */
package com.prisanix.ad3iyakhatm;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The track type comes from the podcast's track types array: "external"
 * marks a link that another app plays; any other type (the shipped episodes use "audio") is audio
 * this app plays.
 */
public class AudioItem implements Parcelable {
  public String file;
  public String title;
  public String description;
  public String pubDate;
  // In seconds; 0 when unknown.
  public int duration;
  public String artist;
  public String album;
  public String trackType;

  public AudioItem(String file, String title, String description, String trackType) {
    this.file = file;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  private AudioItem(Parcel in) {
    // Java evaluates the arguments left to right, so the four strings are read in the order
    // writeToParcel wrote them.
    this(in.readString(), in.readString(), in.readString(), in.readString());
    pubDate = in.readString();
    duration = in.readInt();
    artist = in.readString();
    album = in.readString();
  }

  private boolean isRemote() {
    return file != null && (file.startsWith("http://") || file.startsWith("https://"));
  }

  private boolean isFileUri() {
    return file != null && (file.startsWith("file:") || file.startsWith("/"));
  }

  public boolean isExternal() {
    return "external".equals(trackType);
  }

  // A file that ships with the app, such as an android.resource: URI.
  public boolean isLocalFile() {
    return file != null && !isExternal() && !isRemote() && !isFileUri();
  }

  // A file already on the device's storage.
  public boolean isDownloaded() {
    return !isExternal() && isFileUri();
  }

  public boolean isDownloadable() {
    return !isExternal() && isRemote();
  }

  public boolean isSameAs(AudioItem other) {
    // Compares files only; two items with null files count as the same.
    return other != null && TextUtils.equals(file, other.file);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(file);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(trackType);
    dest.writeString(pubDate);
    dest.writeInt(duration);
    dest.writeString(artist);
    dest.writeString(album);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
