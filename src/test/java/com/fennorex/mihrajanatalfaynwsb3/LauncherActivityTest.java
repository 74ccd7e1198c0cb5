/*
 * Opens LauncherActivity under Robolectric and checks that its list shows five screens and that
 * tapping the second entry starts the Audio174395 activity. It also checks that the about menu
 * item starts AndromoAboutActivity, which shows the app name in its title and the version text.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherListsTheFiveScreensAndOpensTheOneTapped() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        // Position 1 is the second entry, whose label must be Audio174395's activity title.
        assertEquals(activity.getString(R.string.Audio174395_activity_title), list.getAdapter().getItem(1));

        // Clicks position 1 with id 1; the started intent's component must name the matching
        // screen class.
        list.performItemClick(null, 1, 1);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio174395Name(), started.getComponent().getClassName());
    }

    private static String Audio174395Name() {
        return "com.fennorex.mihrajanatalfaynwsb3.Audio174395";
    }

    @Test
    public void aboutOpensFromTheMenuWithNameAndVersion() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(launcher);
        assertTrue(shadow.clickMenuItem(R.id.about));
        Intent intent = shadow.getNextStartedActivity();
        // Builds the about screen from the exact intent the menu item started, so any extras it
        // carries reach the activity.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About " + about.getString(R.string.app_name), about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }
}
