/*
 * Lets callers fetch the title, subtitle, thumbnail and icon views from a data binding.
 */
package com.mivorio.dev430593.app578365;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface BindingViewFinder {
    View getTitleView(ViewDataBinding binding);

    View getSubtitleView(ViewDataBinding binding);

    View getThumbnailView(ViewDataBinding binding);

    View getIconView(ViewDataBinding binding);
}
