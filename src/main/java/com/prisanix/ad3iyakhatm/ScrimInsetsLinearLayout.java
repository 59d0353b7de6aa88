/*
 * Draws the same scrim as ScrimInsetsFrameLayout, but on a LinearLayout. fitSystemWindows() keeps
 * a copy of the system insets, and draw() paints the insetForeground drawable over the four inset
 * strips after the children. Its attribute is read from the ScrimInsetsFrameLayout styleable.
 */
package com.prisanix.ad3iyakhatm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable scrimDrawable;
  private Rect insets;
  private InsetsCallback insetsCallback;
  private Rect tempRect = new Rect();

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.obtainStyledAttributes(
        attrs, R.styleable.ScrimInsetsFrameLayout,
        defStyle, 0);

    if (a == null) {
      return;
    }

    scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

    a.recycle();

    // The view starts flagged as not drawing. fitSystemWindows() clears the flag once insets
    // arrive and a drawable exists.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    // The strips are placed in view coordinates shifted by the scroll offset, so they stay on the
    // screen edges when the content scrolls.
    if (insets != null && scrimDrawable != null) {
      int sc = canvas.save();
      canvas.translate(getScrollX(), getScrollY());

      // Top
      tempRect.set(0,0,width,insets.top);
      scrimDrawable.setBounds(tempRect);
      scrimDrawable.draw(canvas);

      // Bottom
      tempRect.set(0,height - insets.bottom,width,height);
      scrimDrawable.setBounds(tempRect);
      scrimDrawable.draw(canvas);

      // Left
      tempRect.set(0,insets.top,insets.left,height - insets.bottom);
      scrimDrawable.setBounds(tempRect);
      scrimDrawable.draw(canvas);

      // Right
      tempRect.set(width - insets.right,insets.top,width,height - insets.bottom);
      // The top and bottom strips span the full width. For example, height 1920 with a bottom
      // inset of 126 gives a bottom strip from 1794 to 1920, and the right strip covers only the
      // band between the top and bottom strips.
      scrimDrawable.setBounds(tempRect);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(sc);
    }

  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    this.insets = new Rect(insets);

    setWillNotDraw(
        scrimDrawable == null
    );

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Detaching clears the drawable callback set in onAttachedToWindow(), so the drawable no
    // longer refers to this view.
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public interface InsetsCallback {
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }
}
