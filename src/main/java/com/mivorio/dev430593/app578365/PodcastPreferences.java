/*
 * Shows the podcast settings screen by placing a PodcastPreferencesFragment into the
 * podcast_pref_content container. The layout's toolbar becomes the action bar, with an up arrow
 * that closes the activity. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE key that the
 * fragment's list preference edits, falling back to STREAM. Screen tracking runs on start, and the
 * ad helper is notified on stop.
 */
package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(Context c) {
        PlayerType type = PlayerType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        if (preferences!=null) {
            // valueOf needs the stored value to match a PlayerType constant name exactly. When no
            // value is stored, STREAM is used.
            type = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name()));
        }
        return type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // The fragment is placed before the toolbar setup, and the commit is asynchronous.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar!=null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdHelper.onActivityStop(PodcastPreferences.this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
