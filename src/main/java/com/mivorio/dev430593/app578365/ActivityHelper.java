/*
 * Resolves activity classes to positions in resource string arrays, looks up screen titles by
 * those positions, and routes options-menu items to navigation. Array entries are class names
 * relative to the app package, so each lookup adds the package name and a dot before comparing.
 */
package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Provides support for moving from screen to screen.
 */
final class ActivityHelper {

    static int getActivityIndex(Context context) {
        final int resId = R.array.activity_000_classes;
        String[] aList = context.getResources().getStringArray(resId);
        String aName = context.getClass().getName();
        String pName = context.getPackageName() + '.';
        // For example, package "a.b" and entry "Main" match the class "a.b.Main"; if nothing
        // matches, the result is -1.
        for (int i = 0, n = aList.length; i < n; i++) {
            if (aName.equals(pName + aList[i]))
                return i;
        }
        return -1;
    }

    static int findActivityIndex(Context context, String aName) {
        // The main list is searched before the hidden one, and the index returned is a position
        // within whichever array matched.
        int[] resIds = new int[] { R.array.activity_000_classes, R.array.hidden_activity_classes };
        for (final int resId : resIds) {
            String[] aList = context.getResources().getStringArray(resId);
            String pName = context.getPackageName() + '.';
            for (int i = 0, n = aList.length; i < n; i++) {
                if (aName.equals(pName + aList[i]))
                    return i;
            }
        }
        return -1;
    }

    static String getActivityTitle(Context context, int index) {
        final int resId = R.array.activity_000_titles;
        String[] aList = context.getResources().getStringArray(resId);
        // A -1 from the lookups, or any out-of-range index, gives an empty string.
        return (aList == null || index < 0 || index >= aList.length) ? "" : aList[index];
    }

    static boolean handleMenuItem(AppCompatActivity activity, MenuItem item) {
        // Stays false for unlisted ids and for the intercom id, so the caller handles those.
        boolean ret = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                ret = NavigationHelper.navigateUp(activity);
                break;
            case R.id.about:
                ret = NavigationHelper.showAbout(activity);
                break;
            case R.id.intercom:
                break;


            case  R.id.preferences:
                Intent intent = new Intent(activity, PodcastPreferences.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                ret = true;
                break;
        }
        return ret;
    }

}
