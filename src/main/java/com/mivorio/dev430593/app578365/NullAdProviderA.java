/*
 * AdProvider that reports itself disabled, never loads or shows an ad, and allows zero ads; each
 * method returns false or 0 without using its arguments.
 */
package com.mivorio.dev430593.app578365;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ad provider that shows no ads.
 */
public final class NullAdProviderA extends AdProvider {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean loadAd(Activity activity, View layout) {
        boolean ret = false;

        return ret;
    }

    @Override
    public final boolean showAd(Activity activity, final ViewGroup vg, final int specLayoutId) {
        // Returning false tells callers that no ad was shown.
        boolean ret = false;

        return ret;
    }

    @Override
    protected final int getMaxAds() {
        final int MAX_ADS = 0;
        return MAX_ADS;
    }
}
