/*
 * Both calls return at once, ignoring their arguments.
 */
package com.prisanix.ad3iyakhatm;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's door to an ad service, which is not rebuilt here: it shows no ad, and the
 * ad layout stays empty.
 */
public final class AdManager {
  public static void loadAd(Activity activity, LinearLayout adLayout) {
  }

  public static void onActivityStopped(Activity activity) {
  }
}
