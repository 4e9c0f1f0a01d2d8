/*
 * Gets the four item views from a list item binding by checking its type and reading the matching
 * generated field.
 */
package com.mivorio.dev430593.app578365;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev430593.app578365.databinding.ListItemBinding;

public final class BindingViewFinderImpl implements BindingViewFinder {



    @Override
    public View getTitleView(ViewDataBinding binding) {
        // Any other binding type, or null, fails the instanceof check and gives null, so callers
        // must handle a missing view.
        if (binding instanceof ListItemBinding) {
            ListItemBinding aBinding = (ListItemBinding)binding;
            return aBinding.title;
        }
        return null;
    }

    @Override
    public View getSubtitleView(ViewDataBinding binding) {
        if (binding instanceof ListItemBinding) {
            ListItemBinding aBinding = (ListItemBinding)binding;
            return aBinding.subtitle;
        }
        return null;
    }

    @Override
    public View getThumbnailView(ViewDataBinding binding) {
        // Same pattern as the title lookup: only list item bindings give a thumbnail.
        if (binding instanceof ListItemBinding) {
            ListItemBinding aBinding = (ListItemBinding)binding;
            return aBinding.thumbnail;
        }
        return null;
    }

    @Override
    public View getIconView(ViewDataBinding binding) {
        if (binding instanceof ListItemBinding) {
            ListItemBinding aBinding = (ListItemBinding)binding;
            return aBinding.icon;
        }
        return null;
    }

}
