/*
 * RecyclerView holder that keeps the data binding for its row, passes itself to that binding, and
 * stores one image request and a set of observers for the row.
 */
package com.mivorio.dev430593.app578365;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class BindingViewHolder extends RecyclerView.ViewHolder
        implements RequestHolder {

    public final ViewDataBinding binding;

    /**
     * Last request passed to setRequest; null until one is set.
     */
    private Request request;

    public Set<BindingObserver> observers = new android.support.v4.util.ArraySet<>();


    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        // Sets this holder as binding variable 49.
        binding.setVariable(49, this);
    }

    @Override
    public final Request getRequest() {
        return request;
    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }
}
