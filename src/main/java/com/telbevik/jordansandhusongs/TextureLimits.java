/*
 * Plain static fields shared by the whole process; a reader should treat 0 as not measured yet.
 */
package com.telbevik.jordansandhusongs;

/**
 * The largest bitmap sizes the device can draw, as MaxTextureSizeLinearLayout reads them from a
 * hardware-accelerated canvas; 0 until then.
 */
final class TextureLimits {

    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
