package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's GlideBuilder under its obfuscated name: holds the decode format (field
 * {@code g}) that a module sets, as Glide 3.7.0's real {@link DecodeFormat}.
 */
public class f_2 {

    public DecodeFormat g = DecodeFormat.DEFAULT;
}
