/*
 * Repeats a task on the main thread: start posts tick at once, tick runs the task and reposts
 * itself BLINK_INTERVAL_MS later, and stop removes the pending tick.
 */
package com.prisanix.ad3iyakhatm;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every BLINK_INTERVAL_MS, from start() until stop(). */
public class BlinkTimer {
  private static final long BLINK_INTERVAL_MS = 500;

  /**
   * Bound to the main looper, so the task runs on the main thread whichever thread calls start.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  /**
   * Reposts itself after each run, so one posted tick keeps the rhythm going until removed.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      task.run();
      handler.postDelayed(this, BLINK_INTERVAL_MS);
    }
  };

  public BlinkTimer(Runnable task) {
    this.task = task;
  }

  public void start() {
    // A second start restarts the rhythm instead of doubling it.
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
