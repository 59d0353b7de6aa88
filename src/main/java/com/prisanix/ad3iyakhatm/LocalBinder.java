/*
 * Wraps a service object in a weak reference for clients that bind within the same process.
 */
package com.prisanix.ad3iyakhatm;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service in the same process. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
  /**
   * get() returns null once the service has been collected, so clients must check the result.
   */
  public final WeakReference<S> serviceReference;

  public LocalBinder(S service) {
    serviceReference = new WeakReference<>(service);
  }
}
