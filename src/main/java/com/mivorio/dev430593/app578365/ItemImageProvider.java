package com.mivorio.dev430593.app578365;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Provides the image view of a list item from its binding.
 */
public interface ItemImageProvider {

    /**
     * Gets the view that shows the item's image.
     *
     * @param holderBinding The binding of the item.
     * @return The view showing the item's image.
     */
    View getItemImageViewFromBinding(ViewDataBinding holderBinding);

}
