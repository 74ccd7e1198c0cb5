/*
 * Base activity for the app's screens, driven by a few protected hooks whose defaults give a plain
 * screen with a visible action bar and no parent. onCreate runs the setContentView() hook first
 * and only then configures the action bar, so the layout exists before any bar or subclass code
 * runs. The up arrow is shown when isParentReachable() is true. Pressing it goes through
 * onOptionsItemSelected, which loads the first name in getParentClassNamesArray() by reflection
 * and starts that class. ParentChecker applies the same first-name test from outside an activity.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the no-argument setContentView() hook, so a subclass
 * can look up its views right after super.onCreate. When isParentReachable() is true the action
 * bar shows the up arrow, which returns to the first class of getParentClassNamesArray().
 */
public class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen can be reached.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when the activity names a parent class that exists in this app.
         */
        boolean isReachable(Activity activity, String theme) {
            // Only AndromoActivity subclasses carry parent names, so any other activity counts as
            // having no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            // Only the first (nearest) name is tried, and a name that doesn't resolve to a
            // loadable class counts as unreachable. An empty array has already returned false
            // above.
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar and before a subclass's code after super.onCreate, so
        // views can be looked up from this point on.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A screen without an action bar skips both the hide and the up-arrow setting.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // A press on this arrow reaches onOptionsItemSelected with the item id
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No colour swatch is taken from artwork here
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected void setContentView() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the toolbar colour is known; -1 means there is no swatch.
     */
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * The class names of the screens above this one, nearest first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Lets a subclass's menu show; the flag is true when the subclass has added no item of its own.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean empty) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both conditions must hold. The home id with no reachable parent falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // CLEAR_TOP reuses a parent instance already in the task and closes the screens
                // above it. finish() then removes this screen, so going up never stacks a second
                // copy of the parent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                // A parent name that can't be loaded leaves the press unhandled.
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
