package com.mivorio.dev430593.app578365;

/**
 * Observer attached to a list row through its BindingViewHolder; adds no methods.
 */
public interface BindingObserver {}
