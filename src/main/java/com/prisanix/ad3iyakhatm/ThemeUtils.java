/*
 * Resolves theme attributes to resource ids, reads the icon colour list that a theme overlay
 * applies, and reduces such a list to a single colour.
 */
package com.prisanix.ad3iyakhatm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Looks up the colour a theme overlay (such as R.attr.toolbar_theme) gives its icons. */
public class ThemeUtils {
  /** The resource an attribute of the context's theme points to, or 0 when the theme has none. */
  public static int resolveAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With resolveRefs true, references are followed to the final resource; a missing attribute
    // gives 0.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The icon colours (colorControlNormal) of the context's theme with the overlay applied. */
  public static ColorStateList resolveValue(Context context, int themeResource) {
    TypedArray a = new ContextThemeWrapper(context, themeResource)
        .obtainStyledAttributes(new int[] { R.attr.colorControlNormal });
    ColorStateList colors = a.getColorStateList(0);
    // The colours are read before recycle, because the TypedArray must not be used after it is
    // recycled.
    a.recycle();
    return colors;
  }

  public static int resolveColor(ColorStateList colors) {
    // Returns the list's default colour, used when no state matches; a null list throws.
    return colors.getDefaultColor();
  }
}
