/*
 * Formats playback times, byte counts and progress bar values for display.
 */
package com.prisanix.ad3iyakhatm;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public class FormatUtils {
  /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
  public static String formatTime(int ms) {
    // Integer division drops the milliseconds, e.g. 61999 ms is 61 s and shows "1:01".
    return formatDuration(ms / 1000);
  }

  /**
   * e.g. 3725 s gives hours 1, minutes 62 % 60 = 2, seconds 5, so "1:02:05"; 65 s gives "1:05".
   * Locale.US keeps the digits ASCII.
   */
  public static String formatDuration(int seconds) {
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    if (hours > 0)
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
    return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
  }

  /** format takes the readable size, e.g. R.string.downloading_x_bytesize. */
  public static String formatProgress(Context context, long bytes, String format) {
    // formatFileSize gives a localized, unit-scaled size such as "1.5 MB" for the format's single
    // placeholder.
    return String.format(format, Formatter.formatFileSize(context, bytes));
  }

  /** format takes the readable sizes of both, e.g. R.string.downloading_x_of_y_bytesize. */
  public static String formatProgressOfTotal(Context context, long bytes, long total, String format) {
    return String.format(format, Formatter.formatFileSize(context, bytes),
        Formatter.formatFileSize(context, total));
  }

  /**
   * Byte counts in KiB, so progress and max of a ProgressBar keep their ratio without int overflow
   * for files past 2 GB.
   */
  public static int toProgressValue(long bytes) {
    // Truncating division: 1023 bytes gives 0, a 3 GiB file 3145728; an unknown total of -1 gives
    // 0.
    return (int) (bytes / 1024);
  }
}
