/*
 * Configures Glide: applyOptions sets the decode format on the builder, and registerComponents
 * adds nothing.
 */
package com.mivorio.dev601399.app1046429;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that prefers ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, so a 100x100 bitmap takes 40,000 bytes.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
