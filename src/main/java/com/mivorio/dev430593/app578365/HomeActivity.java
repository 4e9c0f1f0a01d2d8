/*
 * Fills the list from the title array and, on a tap, starts the activity named at the same
 * position of the class array; the base class builds the toolbar, menu and screen tracking from
 * the values returned here.
 */
package com.mivorio.dev430593.app578365;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the podcasts of R.array.activity_000_titles and opens the chosen one's playlist
 * screen. Its menu holds the shared items (settings, about).
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // The class name is the package name plus the array entry, so each entry must name a class
        // in this package, and the title and class arrays must line up row for row.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the shared settings and about items are added, since this screen inflates none of
        // its own.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // With false, the base class shows no Up arrow on the toolbar.
        return false;
    }
}
