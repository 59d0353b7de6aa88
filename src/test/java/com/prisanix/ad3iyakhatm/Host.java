/*
 * Stands in for the system's service handling under Robolectric. Construction resets the local
 * broadcast manager singleton, creates the audio and cache services up front, and registers the
 * binder each returns from onBind. runStarted then drains the intents recorded by startService
 * into the cached instances. until repeats that, together with main looper idling, while a test
 * waits for a condition.
 */
package com.prisanix.ad3iyakhatm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app's services under Robolectric, which only records startService
 * and bindService: one instance of each service is created when first needed, started intents are
 * handed to its onStartCommand, and binding to AudioService or AudioCacheService gets its binder.
 */
final class Host {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  /**
   * One instance per service class, shared by binding and starting, since the system keeps a
   * single running instance of each service.
   */
  private final Map<Class<?>, Service> running = new HashMap<>();
  /**
   * Counts starts across all services; the first start gets 1.
   */
  private int startId;

  Host() {
    // Each test starts as a new process would: without the receivers of earlier tests' screens and
    // services on the process-wide LocalBroadcastManager.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    bindable(AudioService.class, "com.prisanix.ad3iyakhatm.audio.action.START");
    bindable(AudioCacheService.class, "com.prisanix.ad3iyakhatm.AudioCache.action.START");
  }

  private void bindable(Class<? extends Service> type, String action) {
    Service service = service(type);
    Intent intent = new Intent(action, null, app, type);
    // A bind with an intent matching this one gets this component and the binder returned here.
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName(app, type), service.onBind(intent));
  }

  @SuppressWarnings("unchecked")
  <S extends Service> S service(Class<S> type) {
    Service service = running.get(type);
    if (service == null) {
      // create() runs onCreate once; later calls reuse the cached service.
      service = Robolectric.buildService(type).create().get();
      running.put(type, service);
    }
    return (S) service;
  }

  /** Hands each started intent to its service, as Android would. */
  void runStarted() throws ClassNotFoundException {
    Intent intent;
    // Polls again after each delivery, so starts that a service issues while handling an intent
    // are delivered in the same call.
    while ((intent = shadowApp.getNextStartedService()) != null) {
      // Every started intent must name its component, since the service class is loaded from it.
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
    }
  }

  /** Runs started services and the main looper until the condition holds, for at most 10 s. */
  boolean until(BooleanSupplier condition) throws Exception {
    // Each pass runs the starts, idles the main looper, checks the condition, then sleeps 20 ms so
    // worker threads can progress. A condition already true returns after one pass. A timeout
    // returns false rather than failing.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      runStarted();
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
