/*
 * Shows a list of screen titles and, on a tap, starts the screen at the same index by its class
 * name in this app's package; its options menu opens the about screen.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by title and opens the one tapped.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {

    /**
     * Class-name suffixes, parallel to TITLES: index i of the list, of SCREENS and of TITLES
     * always names the same screen, so both arrays must change together.
     */
    static final String[] SCREENS = {
        "Audio174392", "Audio174395", "Audio174396", "Audio174397", "Audio174399"
    };

    static final int[] TITLES = {
        R.string.Audio174392_activity_title, R.string.Audio174395_activity_title, R.string.Audio174396_activity_title,
        R.string.Audio174397_activity_title, R.string.Audio174399_activity_title
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // Loops over SCREENS.length, so TITLES needs at least as many entries.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 starts the class named package name + ".Audio174392".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        // Returning true lets the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
