package com.mivorio.dev430593.app578365;

import android.view.View;

/**
 * Callback for clicks on a list item.
 */
public interface OnItemClickListener {
    /**
     * Called with the clicked view and the holder of the item it belongs to.
     */
    void onItemClick(View view, BindingViewHolder holder);
}
