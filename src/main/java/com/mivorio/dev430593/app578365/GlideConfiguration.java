package com.mivorio.dev430593.app578365;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Glide calls this while building its instance, so the setting applies to every load.
     */
    @Override public final void a(f_2 builder) {
        // Decode bitmaps with full 32-bit color
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
