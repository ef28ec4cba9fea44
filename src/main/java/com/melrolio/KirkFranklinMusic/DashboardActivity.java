/*
 * Shows the app's screen titles in a list and, on a tap, starts the activity whose class name is
 * the package name plus the matching SCREENS entry.
 */
package com.melrolio.KirkFranklinMusic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by title and opens the one tapped. */
public class DashboardActivity extends AndromoActivity {

    /**
     * SCREENS and TITLES are parallel: a list position picks both the title shown and the class
     * opened, so the two arrays must keep the same length and order.
     */
    private static final String[] SCREENS = {"Audio499251", "Audio499392", "Audio499397", "Facebook67756"};
    private static final int[] TITLES = {R.string.Audio499251_activity_title, R.string.Audio499392_activity_title,
            R.string.Audio499397_activity_title, R.string.Facebook67756_activity_title};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The class is started by name, so a SCREENS entry with no matching activity in
                // the package makes startActivity throw ActivityNotFoundException only when that
                // row is tapped.
                startActivity(new Intent().setClassName(DashboardActivity.this, getPackageName() + "." + SCREENS[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

}
