/*
 * Tries a fixed list of date patterns in order and returns the first that consumes the whole
 * trimmed string.
 */
package com.prisanix.ad3iyakhatm;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates podcast feeds use: RFC 822 (RSS pubDate) and ISO 8601 (Atom). */
public class DateParser {
  /**
   * Longer forms come first, so a time with seconds or milliseconds is tried before the shorter
   * variants; a date-only string reaches the last pattern.
   */
  private static final String[] PATTERNS = {
      "EEE, d MMM yyyy HH:mm:ss z",
      "EEE, d MMM yyyy HH:mm z",
      "d MMM yyyy HH:mm:ss z",
      "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
      "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd",
  };

  /** The date, or null when no pattern matches the whole string. */
  public static Date parse(String text) {
    // Trimming lets whitespace around a feed value still pass the full-length check below.
    String trimmed = text.trim();
    for (String pattern : PATTERNS) {
      // A new formatter per attempt, since SimpleDateFormat keeps mutable state; Locale.US keeps
      // day and month names English on any device.
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      ParsePosition position = new ParsePosition(0);
      Date date = format.parse(trimmed, position);
      // A pattern that parses only a prefix leaves the index short of the length and the next
      // pattern is tried.
      if (date != null && position.getIndex() == trimmed.length())
        return date;
    }
    return null;
  }
}
