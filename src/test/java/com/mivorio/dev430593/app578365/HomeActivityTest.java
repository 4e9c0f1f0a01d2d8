package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsThePodcastsAndOpensTheChosenOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        String[] titles = home.getResources().getStringArray(R.array.activity_000_titles);
        // The podcast count is fixed here, so it must change whenever a podcast entry is added or
        // removed.
        assertEquals(38, list.getAdapter().getCount());
        assertEquals(titles[5], list.getAdapter().getItem(5));
        // Position 5 must stay paired with the class Podcast19618 for the check below. The clicked
        // view may be null here.
        list.performItemClick(null, 5, 5);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getPackageName() + ".Podcast19618", started.getComponent().getClassName());
    }
}
