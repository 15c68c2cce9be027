/*
 * Inflates the app's layouts into a bare activity and checks the custom view classes they declare.
 * It then exercises two of them. ScrimInsetsFrameLayout must draw nothing until fitSystemWindows
 * gives it insets, and then fill the top and bottom strips in primary_dark, which a recording
 * Canvas captures. DetachingRecyclerView must drop its adapter once it is removed from the window.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom views, inflated from the app's layouts. */
@RunWith(RobolectricTestRunner.class)
public class ViewsLayoutTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void customViewsInflateFromTheAppLayouts() {
        // Inflating with a null parent gives the layout's root view, so its class can be checked
        // directly.
        View audioMain = activity.getLayoutInflater().inflate(R.layout.audio_main, null);
        assertTrue(audioMain instanceof MaxTextureSizeLinearLayout);
        assertTrue(audioMain.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
        assertTrue(activity.getLayoutInflater().inflate(R.layout.webview_main, null) instanceof ScrimInsetsLinearLayout);
        assertTrue(activity.getLayoutInflater().inflate(R.layout.home_main, null) instanceof ScrimInsetsFrameLayout);
        // The marquee runs only while the view counts as focused, which it always does.
        TextView text = (TextView) activity.getLayoutInflater().inflate(R.layout.radio_controls, null)
                .findViewById(R.id.track_title);
        assertTrue(text instanceof ScrollingTextView);
        assertTrue(text.isFocused());
    }

    @Test
    public void scrimDrawsTheInsetsOnceFitSystemWindowsGivesThem() {
        ScrimInsetsFrameLayout scrim =
                (ScrimInsetsFrameLayout) activity.getLayoutInflater().inflate(R.layout.home_main, null);
        scrim.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        scrim.layout(0, 0, 100, 200);
        // Only rectangles painted in this color are recorded, so other drawing by the layout does
        // not count as a strip.
        int scrimColor = activity.getResources().getColor(R.color.primary_dark);
        final List<Rect> strips = new ArrayList<>();
        // Only the drawRect(Rect, Paint) overload is recorded, and each rectangle is copied
        // because the caller may reuse it.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                if (paint.getColor() == scrimColor) {
                    strips.add(new Rect(rect));
                }
            }
        };

        // With no insets yet the view is marked willNotDraw, so drawing must produce no strips.
        assertTrue(scrim.willNotDraw());
        scrim.draw(canvas);
        assertTrue(strips.isEmpty());

        // The insets are 10 at the top and 20 at the bottom of a 100 by 200 view. That gives a top
        // strip from 0 to 10 and a bottom strip from 200 - 20 = 180 to 200, both 100 wide.
        assertTrue(scrim.fitSystemWindows(new Rect(0, 10, 0, 20)));
        assertFalse(scrim.willNotDraw());
        scrim.draw(canvas);
        assertTrue(strips.contains(new Rect(0, 0, 100, 10)));
        assertTrue(strips.contains(new Rect(0, 180, 100, 200)));
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflating into the content view attaches the recycler to the activity's window, which is
        // needed for removal to count as a detach.
        View root = activity.getLayoutInflater().inflate(R.layout.audio_main, content, true);
        RecyclerView recycler = (RecyclerView) root.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal one-item adapter, just enough to have something for the detach to drop.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });

        // Removing every view from the content view detaches the recycler from the window.
        content.removeAllViews();

        assertNull(recycler.getAdapter());
    }
}
