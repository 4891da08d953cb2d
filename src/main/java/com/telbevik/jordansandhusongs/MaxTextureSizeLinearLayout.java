package com.telbevik.jordansandhusongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Retrieves the max Bitmap sizes that can exist on-device.
 * We want to get those after adding the view to the window so that hardwareAccelerated is true.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
        // Layouts skip onDraw by default. This turns drawing on so that onDraw runs once.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        setWillNotDraw(false);
    }

    /** {@inheritDoc} */
    @Override
    public void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        // Only a hardware-accelerated canvas sets the limits. A software canvas leaves
        // TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {

            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // Drawing is turned off after the first pass, even if nothing was read.
        setWillNotDraw(true);
    }
}
