/*
 * Sizes an image view so its drawable keeps its aspect ratio. The constructor reads a fit bit
 * mask, an optional ancestor id and two ratios from XML attributes. onMeasure first limits the
 * content box to the measure spec's size minus padding. If an ancestor with that id is found, it
 * may lower those limits to the ancestor's size times the ratios. It then scales the drawable's
 * intrinsic size into the box and passes exact specs to ImageView.
 */
package com.telbevik.jordansandhusongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView subclass that maintains the aspect ratio of the image
 * being displayed and can limit its size to a fraction of the size of
 * an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 0x1 of the fit attribute sets fitWidth and bit 0x2 sets fitHeight, so a value of 3 sets
     * both; with neither set, onMeasure falls back to plain ImageView measuring.
     */
    private final boolean fitWidth, fitHeight;

    /**
     * Fractions of the ancestor's size; both default to 1, and when both are 1 the ancestor lookup
     * is skipped entirely.
     */
    private final double widthRatio, heightRatio;

    /**
     * Id of the ancestor whose size may cap this view; View.NO_ID, the default, turns the cap off.
     */
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read once here, so changing them means building a new view; after recycle
        // the array must not be touched.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        fitWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x0001) == 0x0001;
        fitHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x0002) == 0x0002;

        parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);

        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // Start from the spec's size minus padding, whatever the mode; the drawable is later
        // fitted inside this content box.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // Walk up the parents until one has parentViewId; reaching a parent that is not a View
        // ends the search with no cap applied.
        if (parentViewId != NO_ID
                    && (widthRatio != 1 || heightRatio != 1)) {
            View parentView = (View)getParent();
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams parentLP
                            = parentView.getLayoutParams();
                    if (parentLP != null) {
                        // A positive layout size is used first, since MATCH_PARENT and
                        // WRAP_CONTENT are negative; otherwise the ancestor's last measured size
                        // is used. Example: width 600, widthRatio 0.5 and paddingX 20 give 280,
                        // which replaces a maxWidth of 400 but not one of 250.
                        double newParentWidth = parentLP.width > 0
                                ? parentLP.width * widthRatio - paddingX
                                : parentView.getMeasuredWidth()
                                        * widthRatio - paddingX;
                        double newParentHeight = parentLP.height > 0
                                ? parentLP.height * heightRatio - paddingY
                                : parentView.getMeasuredHeight()
                                        * heightRatio - paddingY;
                        // The ancestor can only lower the limits, and a result of zero or less is
                        // ignored.
                        if (newParentHeight > 0 && maxHeight > newParentHeight)
                            maxHeight = newParentHeight;
                        if (newParentWidth > 0 && maxWidth > newParentWidth)
                            maxWidth = newParentWidth;
                    }
                    break;
                } else {
                    parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale factor makes the image fit both limits. Example: a 200x100
                    // drawable with limits 300x120 gives min(1.5, 1.2) = 1.2, so 240x120 plus
                    // padding. abs keeps the factor non-negative if padding exceeds the spec size.
                    double multiplier = Math.min(Math.abs(maxWidth / intrinsicWidth),
                            Math.abs(maxHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel; EXACTLY makes
                    // ImageView take exactly this size.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                (int)(intrinsicWidth * multiplier + 0.5)
                                        + paddingX, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                (int)(intrinsicHeight * multiplier + 0.5)
                                        + paddingY, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without a positive intrinsic size cannot be scaled, so normal
                    // measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Width keeps the incoming spec and height follows the ratio: a 200x100
                    // drawable with maxWidth 300 gets height 100*300/200 = 150, plus paddingY.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                (int)(drawable.getIntrinsicHeight() * maxWidth
                                        / intrinsicWidth + 0.5) + paddingY,
                                MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the width case: a 200x100 drawable with maxHeight 50 gets width
                    // 200*50/100 = 100, plus paddingX.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                (int)(drawable.getIntrinsicWidth() * maxHeight
                                        / intrinsicHeight + 0.5)
                                        + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
