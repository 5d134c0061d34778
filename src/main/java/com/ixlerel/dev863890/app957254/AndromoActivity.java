/*
 * Base for the app's screens. onCreate has the subclass lay out its views through
 * setContentView(). It then either shows the toolbar, with Up enabled when isParentReachable()
 * says so, or hides the action bar. onPostCreate then calls onDelayedAdLoad(). Subclasses override
 * the boolean and string hooks, whose defaults give plain answers. Up from a reachable screen
 * returns to LauncherActivity.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: lays out the screen through the setContentView() hook, sets up the
 * toolbar and leads Up to the launcher.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** No palette swatch is known for the toolbar. */
    protected static final int NO_SWATCH = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the action bar is looked up, so a toolbar that the layout installs is
        // the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Only an existing action bar is touched: a screen with toolbars off hides it, and a
        // screen without one skips both branches.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            // Every screen that shows the toolbar gets this callback at once, with NO_SWATCH for
            // both colours.
            onToolbarSwatchReady(NO_SWATCH, NO_SWATCH);
        } else if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so the ad hook fires only once the views
        // exist.
        onDelayedAdLoad();
    }

    /** Lays out the screen; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens the launcher leads to. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    /** Called once the toolbar colours are known; NO_SWATCH where none is. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
    }

    /** Called once the screen is laid out, when an ad may load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only on screens that report a reachable parent. Every other item, and
        // Up on other screens, goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP closes the screens above an existing LauncherActivity in the task, and
            // finish() closes this screen as well.
            startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether the launcher, the parent of every screen it lists, can be reached by Up. */
    public static class ParentActivityChecker {
        public boolean isReachable(AndromoActivity activity, String theme) {
            // This compares the runtime class's fully qualified name, so a subclass of a listed
            // screen matches only if it is listed itself.
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
