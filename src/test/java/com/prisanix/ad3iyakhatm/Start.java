/*
 * Runs the launcher screen once as a tool, with no assertions. It waits through host.until for a
 * non-empty current playlist, then lays the decor view out at a fixed 1080 by 1920 size. Its
 * visible text is printed and its pixels are written to a PNG.
 */
package com.prisanix.ad3iyakhatm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric (not part of the test suite): launches the launcher
 * screen as Android would, lets it settle, prints what it shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    Host host = new Host();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.prisanix.ad3iyakhatm", "com.prisanix.ad3iyakhatm.Podcast23417");
    Podcast23417 activity = Robolectric.buildActivity(Podcast23417.class, launch).setup().get();
    View root = activity.getWindow().getDecorView();
    // The null check comes first, so getItemCount is never called while no playlist exists.
    host.until(() -> Podcast23417_PlaylistManager.getCurrentPlaylist() != null
        && Podcast23417_PlaylistManager.getCurrentPlaylist().getItemCount() > 0);
    // Running the main looper's queued work lets the screen show what arrived while waiting,
    // before it is measured and drawn.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1080, 1920);
    System.out.println("Screen: " + activity.getTitle());
    print(root);
    Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and FileOutputStream throws if target does
    // not exist.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
  }

  /**
   * Walks the tree depth first and skips a whole subtree when its root is invisible or gone. It
   * prints non-empty text, including button labels, since Button extends TextView.
   */
  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
