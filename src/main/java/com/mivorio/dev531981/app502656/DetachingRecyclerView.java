package com.mivorio.dev531981.app502656;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onDetachedFromWindow() {
    // The parent's detach runs first; the swap then passes true so existing item views are removed
    // and recycled, not just unbound.
    super.onDetachedFromWindow();
    
    // Drop the adapter so it is not kept alive after detaching.
    swapAdapter(null, true);
  }
}
