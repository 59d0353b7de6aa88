package com.prisanix.ad3iyakhatm;

import android.content.Context;

public class ActivityUtils {
  /** The name of the app's screen at index in R.array.activity_000_classes, or null outside it. */
  public static String getActivityName(Context context, int index) {
    String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
    return index >= 0 && index < names.length ? names[index] : null;
  }
}
