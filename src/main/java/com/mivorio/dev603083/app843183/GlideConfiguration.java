package com.mivorio.dev603083.app843183;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefers 32-bit ARGB_8888 bitmaps when Glide decodes images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
