package com.mivorio.dev430593.app578365;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens. It sets the content view, makes the layout's toolbar the action
 * bar (with Up when the parent is reachable), adds the shared options menu items and handles them
 * through ActivityHelper, and tracks the screen. Once the screen is shown it hands the toolbar
 * colours to onToolbarSwatchReady and calls onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether Up has somewhere to go.
     */
    public static class NavigationChecker {

        /**
         * True when the screen's playlist screen (itself, or the one an episode screen belongs to)
         * is in the screen's parent class list, so Up leads to that screen or to the home list.
         * Every screen asks for the "material" style, the only one the app has.
         */
        public boolean isReachable(Activity activity, String styleKey) {
            // Episode screens are named "PodcastN_Episode", so dropping the suffix gives the
            // playlist screen's name. The simple name is compared, so the list must hold simple
            // class names.
            String name = activity.getClass().getSimpleName().replace("_Episode", "");
            // The activity must be a MivorioActivity; any other class fails this cast.
            return Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray())
                    .contains(name);
        }
    }

    /**
     * Sets this screen's layout; called by onCreate, so views can be looked up after
     * super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * False lets this class hand the toolbar colours to onToolbarSwatchReady.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the screen is shown; screens load their banner here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar's background colour and a text colour; -1 means none. A text colour of
     * -1 leaves the screen to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, so the layout's views exist when findViewById is called.
        setContentView();
        final Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The post runs after onCreate returns, so a subclass's own onCreate setup is done before
        // onToolbarSwatchReady and onDelayedAdLoad.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!getHandleCustomWindowColor()) {
                    // toolbar is null when the toolbar is disabled or the layout has no
                    // R.id.toolbar.
                    Drawable background = toolbar != null ? toolbar.getBackground() : null;
                    // Only a plain colour background yields a colour; a gradient or image gives
                    // -1.
                    onToolbarSwatchReady(background instanceof ColorDrawable
                            ? ((ColorDrawable) background).getColor() : -1, -1);
                }
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every onStart, so returning to the screen is counted again, for example "Home
        // (app name)".
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + " ("
                + getActivityTitleForAnalytics() + ")");
    }

    /**
     * Sets the title shown in the toolbar, which is also the activity's title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens with the inflater that built their own items; adds the shared items
     * (settings, about) after them when addSharedItems is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        if (addSharedItems) {
            inflater.inflate(R.menu.mivorio_options_menu, menu);
        }
        // The superclass's result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActivityHelper gets the item first; items it does not handle go to the default handling,
        // which includes Up.
        return ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
