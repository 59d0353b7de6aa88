/*
 * Checks the pure formatting and parsing helpers with worked values and no Android runtime.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormatRulesTest {
  @Test
  public void timesReadAsMinutesAndSecondsWithHoursPastAnHour() {
    // 999 ms rounds down to 0:00.
    assertEquals("0:00", FormatUtils.formatTime(999));
    assertEquals("1:05", FormatUtils.formatTime(65_000));
    assertEquals("59:59", FormatUtils.formatTime(3_599_000));
    // One second past 59:59 adds an hours field, with the minutes padded to two digits.
    assertEquals("1:00:00", FormatUtils.formatTime(3_600_000));
    // formatDuration takes seconds, not milliseconds: 7384 s reads 2:03:04.
    assertEquals("2:03:04", FormatUtils.formatDuration(2 * 3600 + 3 * 60 + 4));
  }

  @Test
  public void feedDatesParseAndAnythingElseIsNull() {
    long expected = 1796119200000L; // 2026-12-01T10:00:00Z
    assertEquals(expected, DateParser.parse("Tue, 01 Dec 2026 10:00:00 +0000").getTime());
    assertEquals(expected, DateParser.parse("Tue, 1 Dec 2026 10:00:00 GMT").getTime());
    // 05:00 EST is five hours behind UTC, so this is the same instant; it also shows the seconds
    // may be omitted.
    assertEquals(expected, DateParser.parse("Tue, 01 Dec 2026 05:00 EST").getTime());
    assertEquals(expected, DateParser.parse("2026-12-01T10:00:00Z").getTime());
    assertEquals(expected, DateParser.parse("2026-12-01T12:00:00.000+02:00").getTime());
    assertNull(DateParser.parse("next Tuesday"));
    // Trailing text after a valid date makes the whole parse fail.
    assertNull(DateParser.parse("2026-12-01T10:00:00Z and more"));
    assertNull(DateParser.parse(""));
  }

  @Test
  public void progressValuesKeepTheRatioPastTheIntRange() {
    // 6,442,450,944 bytes is above Integer.MAX_VALUE, so the value has to be scaled. A third of
    // the total must still map to exactly a third of the maximum.
    long total = 6L * 1024 * 1024 * 1024; // 6 GiB
    int max = FormatUtils.toProgressValue(total);
    assertEquals(max / 3, FormatUtils.toProgressValue(total / 3));
    assertEquals(0, FormatUtils.toProgressValue(0));
    assertTrue(max > 0);
  }
}
