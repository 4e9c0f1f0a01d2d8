/*
 * Glide module that sets the app-wide bitmap decode format and adds no components.
 */
package com.mivorio.dev430593.app578365;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode bitmaps with full 32-bit color
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so this module registers no model loaders or other components.
     */
    @Override public final void registerComponents(Context context, Glide glide) {
    }
}
