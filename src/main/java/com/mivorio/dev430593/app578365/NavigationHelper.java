package com.mivorio.dev430593.app578365;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Up navigation and the About dialog.
 */
final class NavigationHelper {

    private static final String EPISODE_SUFFIX = "_Episode";

    /**
     * Returns to the parent screen: an episode screen (PodcastN_Episode) to its playlist screen
     * (PodcastN), a playlist screen to the home list. The parent already on the stack is reused.
     */
    static boolean navigateUp(AppCompatActivity activity) {
        String name = activity.getClass().getName();
        // The full class name is used, so "a.b.Podcast3_Episode" yields "a.b.Podcast3", ready for
        // setClassName.
        Intent intent = name.endsWith(EPISODE_SUFFIX)
                ? new Intent().setClassName(activity,
                        name.substring(0, name.length() - EPISODE_SUFFIX.length()))
                : new Intent(activity, HomeActivity.class);
        // CLEAR_TOP closes the screens above a parent already on the stack. SINGLE_TOP hands that
        // parent the intent instead of recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // Finishing takes the child off the back stack even when the parent was not on it.
        activity.finish();
        return true;
    }

    /**
     * Shows the app's name and version.
     */
    static boolean showAbout(AppCompatActivity activity) {
        String version;
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The dialog then shows an empty version.
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
