/*
 * Gives every screen one startup order: its own layout, then an optional toolbar used as the
 * action bar, then the Up arrow. Once the subclass's own onCreate has run, it reports the theme's
 * primary colour back through onToolbarSwatchReady. NavigationHelper checks the manifest's parent
 * against the names the screen itself lists, so Up is offered only toward a listed screen.
 * Subclasses answer the abstract questions, and onCreate reads them in a fixed order.
 */
package com.prisanix.ad3iyakhatm;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content through the subclass's hook, the toolbar as the
 * action bar and, on a detail screen with a reachable parent, the Up arrow. AppCompatActivity
 * handles that Up arrow by navigating to the manifest's parentActivityName.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Finds whether the manifest's parent of a screen is one of the screens it lists as parents. */
  public static class NavigationHelper {
    /** The navigation style ("material") does not change the answer; the app has only one. */
    public boolean isReachable(Activity activity, String navigationStyle) {
      // Null when the manifest names no parent for this activity.
      String parent = NavUtils.getParentActivityName(activity);
      // A screen outside this hierarchy cannot list its parents, so it is treated as unreachable.
      if (parent == null || !(activity instanceof AndromoActivity))
        return false;
      // The manifest gives a full class name, so it is cut to the simple name the array holds, for
      // example "pkg.MainActivity" becomes "MainActivity"; a name without a dot stays whole, since
      // lastIndexOf returns -1.
      String simpleName = parent.substring(parent.lastIndexOf('.') + 1);
      return Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(simpleName);
    }
  }

  /** Calls setContentView(int) with the screen's layout. */
  protected abstract void setContentView();

  /**
   * When false, onCreate never looks for R.id.toolbar, and the action bar is whatever the theme
   * provides, if any.
   */
  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isDetailActivity();

  /**
   * The Up arrow is shown only when this and isDetailActivity are both true and an action bar
   * exists.
   */
  protected abstract boolean isParentReachable();

  /** Simple class names of the screens that lead to this one. */
  public abstract String[] getParentClassNamesArray();

  /** True when the screen colours the window itself; otherwise the theme does. */
  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Called once the content is complete. toolbarColor is the theme's colorPrimary (-1 when it has
   * none); iconColor -1 asks the subclass to resolve it from R.attr.toolbar_theme.
   */
  protected abstract void onToolbarSwatchReady(int toolbarColor, int iconColor);

  // There is no analytics service: nothing sends these.
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before the toolbar lookup below, because findViewById can only find views once the
    // layout is set.
    setContentView();

    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null)
        setSupportActionBar(toolbar);
    }

    // Read after setSupportActionBar, so it returns the toolbar's action bar when one was
    // installed; it is null when there is neither a toolbar nor a theme action bar.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isDetailActivity() && isParentReachable())
      actionBar.setDisplayHomeAsUpEnabled(true);
  }

  /** Runs after the subclass's onCreate, when its content (such as inflated stubs) is in place. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Resolved against the activity's theme; the TypedArray has to be recycled after use, which
    // the next lines do.
    TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
    int toolbarColor = a.getColor(0, -1);
    a.recycle();
    onToolbarSwatchReady(toolbarColor, -1);
  }

  protected void setToolbarTitle(int resId) {
    // AppCompat passes the activity title on to the support action bar.
    setTitle(resId);
  }

  /** The subclass has filled the menu with its inflater; show is whether the menu is shown. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
    // The base adds no items of its own and only passes the subclass's decision through.
    return show;
  }

  /** Hook for ads loaded after the content; the base loads none. */
  public void onDelayedAdLoad() {
  }
}
