/*
 * Text view that keeps its marquee-style scrolling going by reporting focus at all times and
 * passing on only focus gains, never losses.
 */
package com.mivorio.dev531981.app502656;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} that always reports itself as focused, so that its
 * text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // TextView runs its marquee only while the view counts as focused, so returning true keeps
        // the text moving even when another view has focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only a focus gain reaches TextView, so losing focus never triggers the base class's loss
        // handling.
        if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocusChanged) {
        // A window losing focus is likewise never passed to TextView, so its loss handling never
        // runs for this view.
        if (windowFocusChanged) {
			super.onWindowFocusChanged(windowFocusChanged);
		}
    }

}
