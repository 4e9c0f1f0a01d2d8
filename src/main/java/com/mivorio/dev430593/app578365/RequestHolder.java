package com.mivorio.dev430593.app578365;

import com.bumptech.glide.request.Request;

/**
 * Holds the Glide request that loads into a view, so a recycled view can clear the old one.
 */
public interface RequestHolder {
    Request getRequest();

    void setRequest(Request request);
}
