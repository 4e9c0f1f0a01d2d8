package com.mivorio.dev430593.app578365;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.f.b_2;

import java.util.Set;

/**
 * Holds a data binding for a RecyclerView row and the request attached to it.
 */
public final class BindingViewHolder extends RecyclerView.ViewHolder
        implements RequestHolder {

    public final ViewDataBinding binding;

    private b_2 request;

    /**
     * Observers attached to this row; the set is created empty for each holder.
     */
    public Set<BindingObserver> observers = new android.support.v4.f.b<>();


    public BindingViewHolder(ViewDataBinding binding) {
        // The row's root view is taken from the binding, so binding must not be null.
        super(binding.d);
        this.binding = binding;
        // Sets this holder as binding variable 49.
        binding.a(49, this);
    }

    @Override
    public final b_2 getRequest() {
        return request;
    }

    @Override
    public final void setRequest(b_2 request) {
        this.request = request;
    }
}
