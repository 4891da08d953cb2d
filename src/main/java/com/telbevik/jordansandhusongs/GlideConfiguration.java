package com.telbevik.jordansandhusongs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * For the glide library.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * Only the decode format is changed. Other builder settings keep their defaults.
     */
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {

        // Prefer decoding bitmaps as ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No components of its own are registered.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
