package com.prisanix.ad3iyakhatm;

/**
 * The attribute sets of the app's own views, declared in res/values/attrs.xml.
 */
final class ViewStyles {
  static final class Styleable {
    // Index 0 is insetForeground, the drawable drawn over the system-window insets.
    static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
  }
}
