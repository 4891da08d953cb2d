package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for Glide's GlideModule under its obfuscated name: a module that changes the builder
 * before Glide is created.
 */
public interface a {

    void a(f_2 builder);
}
