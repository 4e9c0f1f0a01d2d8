package com.mivorio.dev430593.app578365;

import android.app.Activity;
import android.view.View;

/**
 * Runs the screens' ads through the ad providers. The providers here show no ads, so banners stay
 * empty and the action behind an interstitial runs at once.
 */
final class AdHelper {

    /**
     * Providers are tried in this order, and the first enabled one that loads a banner wins, so
     * the order sets their priority.
     */
    private static final AdProvider[] PROVIDERS = { new NullAdProviderA(), new NullAdProviderB() };

    /**
     * Loads a banner into the container from the first enabled provider that has one.
     */
    static void loadBanner(Activity activity, View container) {
        for (AdProvider provider : PROVIDERS) {
            if (provider.isEnabled() && provider.loadAd(activity, container)) {
                return;
            }
        }
    }

    /**
     * Runs the launcher once the interstitial is done; with no interstitial, at once.
     */
    static void showInterstitial(Activity activity, IntentLauncher launcher) {
        // No provider shows interstitials, so the launcher runs right away on the caller's thread.
        launcher.run();
    }

    /**
     * Called when a screen with an expandable playlist restarts; no interstitial state to reset.
     */
    static void onActivityRestart() {
    }

    /**
     * Called when a screen stops; no ad to release.
     */
    static void onActivityStop(Activity activity) {
    }
}
