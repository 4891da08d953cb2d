package com.telbevik.jordansandhusongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView which detaches from its adapter on window detachment,
 * so the adapter is not kept in memory afterwards.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {

        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDetachedFromWindow() {

        // The adapter is dropped only after the superclass detach finishes. A view attached again
        // later shows nothing until an adapter is set again.
        super.onDetachedFromWindow();
        // Drop the adapter and let its views be recycled.
        swapAdapter(null, true);
    }
}
