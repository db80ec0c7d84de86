/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null with
 * swapAdapter(null, true), which also removes and recycles the views it currently shows.
 */
package com.telretra.wahiliaudiobible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base detach runs first, so the adapter is dropped only after RecyclerView has done
        // its own teardown.
        super.onDetachedFromWindow();
        // Drop the adapter so its views can be released
        this.swapAdapter(null, true);
    }
}
