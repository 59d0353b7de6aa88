/*
 * Checks that an AudioCacheMap with capacity 2 evicts its oldest entry once a third cached file is
 * added, deletes that file and reports the eviction through its callback.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
  @Test
  public void pastItsCapacityTheOldestFileIsDeleted() throws Exception {
    List<String> results = new ArrayList<>();
    // The callback records each report as "uri path deleted", so a single string comparison checks
    // all three values.
    AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> results.add(uri + " " + path + " " + deleted));
    List<File> files = new ArrayList<>();
    for (String name : List.of("a", "b", "c")) {
      File file = new File(map.getDirectory(), name + ".mp3");
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), new byte[10]);
      files.add(file);
      map.setFilePath(name, file.getPath());
      map.setCached(name, true);
    }

    // The eviction arrives later, so this polls up to 500 × 10 ms, about 5 s, and idles the main
    // looper on each turn so posted work can run.
    for (int i = 0; i < 500 && results.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Three cached entries against a capacity of 2 evict exactly one, the first added, "a".
    assertEquals(List.of("a " + files.get(0).getPath() + " true"), results);
    assertFalse(files.get(0).exists());
    assertFalse(map.contains("a"));
    assertTrue(map.isCached("b") && map.isCached("c") && files.get(1).exists() && files.get(2).exists());
  }
}
