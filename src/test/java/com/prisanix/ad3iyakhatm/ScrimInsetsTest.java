/*
 * Checks that both scrim-inset layouts paint their insetForeground colour over the four strips the
 * insets mark out and nowhere else, and paint nothing when the attribute is missing. Each layout
 * gets its insets through fitSystemWindows, is laid out at 200 by 300 and drawn into a bitmap with
 * native graphics. The bitmap is then read at probes placed on both sides of each strip edge.
 */
package com.prisanix.ad3iyakhatm;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
  private final Activity activity = Robolectric.setupActivity(Activity.class);

  private AttributeSet attrs(boolean withForeground) {
    Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
    if (withForeground) {
      // Opaque green, the same value as Color.GREEN, which the test compares against.
      builder.addAttribute(R.attr.insetForeground, "#ff00ff00");
    }
    return builder.build();
  }

  /** Insets left 10, top 20, right 30, bottom 40 on a 200 x 300 view; returns each probe's colour. */
  private static int[] drawWithInsets(View view, boolean frame) {
    Rect insets = new Rect(10, 20, 30, 40);
    if (frame) {
      ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
    } else {
      ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
    }
    view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 200, 300);
    Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    // Each pair straddles one strip edge. The top strip covers rows 0 to 19, so (100,19) is inside
    // and (100,20) outside. The bottom strip starts at row 300 − 40 = 260. The left strip covers
    // columns 0 to 9, and the right strip starts at column 200 − 30 = 170.
    int[][] probes = {
        {100, 19}, {100, 20}, {100, 260}, {100, 259}, {9, 150}, {10, 150}, {170, 150}, {169, 150}};
    int[] colours = new int[probes.length];
    for (int i = 0; i < probes.length; i++) {
      colours[i] = bitmap.getPixel(probes[i][0], probes[i][1]);
    }
    return colours;
  }

  @Test
  public void drawsTheForegroundOverExactlyTheFourInsetStrips() {
    int g = Color.GREEN;
    // The colours alternate inside and outside to follow the probe order. Probes outside a strip
    // read 0 because the new bitmap starts fully transparent.
    int[] strips = {g, 0, g, 0, g, 0, g, 0};
    int[] nothing = new int[8];
    assertArrayEquals(strips, drawWithInsets(new ScrimInsetsFrameLayout(activity, attrs(true)), true));
    assertArrayEquals(strips, drawWithInsets(new ScrimInsetsLinearLayout(activity, attrs(true)), false));
    // Without insetForeground, no probe may be painted, not even inside a strip.
    assertArrayEquals(nothing, drawWithInsets(new ScrimInsetsFrameLayout(activity, attrs(false)), true));
    assertArrayEquals(nothing, drawWithInsets(new ScrimInsetsLinearLayout(activity, attrs(false)), false));
  }
}
