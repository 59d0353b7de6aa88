/*
 * Hands out increasing ints shared across threads, starting at 1 in each process.
 */
package com.prisanix.ad3iyakhatm;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger();

  /** A new id on each call. */
  public static int nextId() {
    // incrementAndGet gives concurrent callers distinct ids until the counter wraps past
    // Integer.MAX_VALUE.
    return lastId.incrementAndGet();
  }
}
