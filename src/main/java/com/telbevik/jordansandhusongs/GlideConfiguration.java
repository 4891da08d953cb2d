package com.telbevik.jordansandhusongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * For the glide library.
 */
public class GlideConfiguration implements a {

    /**
     * Only the decode format is changed. Other builder settings keep their defaults.
     */
    @Override
    public final void a(final f_2 builder) {

        // Prefer decoding bitmaps as ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
