package com.mivorio.dev601399.app1046429;

import com.bumptech.glide.f_2;

/**
 * Glide module that prefers ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
