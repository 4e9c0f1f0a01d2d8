/*
 * RecyclerView that, when removed from its window, swaps its adapter for none and recycles the
 * item views it holds, so the adapter is no longer registered with the detached list.
 */
package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base class finishes its own detach before the adapter is removed.
        super.onDetachedFromWindow();
        // Drop the adapter so its views get detached along with the list
        swapAdapter(null, true);
    }

}
