package com.mivorio.dev430593.app578365;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A source of ads for AdHelper.
 */
public abstract class AdProvider {

    /**
     * When false, AdHelper.loadBanner skips this provider and never calls its loadAd.
     */
    protected abstract boolean isEnabled();

    /**
     * Loads a banner into the layout; returns true when an ad was loaded.
     */
    protected abstract boolean loadAd(Activity activity, View layout);

    /**
     * Shows an ad in the view group; returns true when one was shown.
     */
    public abstract boolean showAd(Activity activity, ViewGroup vg, int specLayoutId);

    protected abstract int getMaxAds();
}
