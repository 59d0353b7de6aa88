/*
 * Renaming a value breaks preferences already stored under the old name.
 */
package com.prisanix.ad3iyakhatm;

/**
 * How an episode that is not cached plays. The default play mode preference stores these names.
 */
public enum PlayMode {
  STREAM,
  DOWNLOAD
}
