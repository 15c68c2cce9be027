/*
 * Robolectric tests of three small helpers: the text the time formatter gives for millisecond
 * counts, the ticks the blink timer posts on the main looper between start and stop, and the theme
 * lookups that resolve an attribute to a style and read the toolbar's text colours from a context
 * themed with it.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseHelpersTest {

    /**
     * Counts the blink timer's callbacks. It is a field because the anonymous Runnable below
     * cannot assign to a local variable of the test method.
     */
    private int ticks;

    @Test
    public void timeFormatterShowsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:15", TimeFormatter.format(75000));
        // 605999 ms is 605.999 s, and the expected text is 10:05, so the fraction of a second is
        // dropped, not rounded up to 10:06.
        assertEquals("10:05", TimeFormatter.format(605999));
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s; past an hour the text gains a leading hour
        // field.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void blinkTimerTicksFromStartToStopAndIgnoresRepeatedStarts() {
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        timer.start();
        // The second start must not schedule a second chain of ticks; if it did, idling three
        // periods would count six.
        timer.start();
        // Idling the paused main looper for three periods runs every callback due in that span,
        // and exactly three ticks are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.PERIOD_MILLIS));
        assertEquals(3, ticks);

        timer.stop();
        // After stop, idling just as long adds no ticks, so stop removes the pending callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.PERIOD_MILLIS));
        assertEquals(3, ticks);
    }

    @Test
    public void toolbarThemeGivesItsTextColours() {
        // A screen's context, themed by the app theme
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int toolbarTheme = ThemeUtils.getThemeResId(context, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, toolbarTheme);
        // Under this theme, insetForeground resolves to 0 rather than to a style id.
        assertEquals(0, ThemeUtils.getThemeResId(context, R.attr.insetForeground));

        Context themed = ThemeUtils.getThemedContext(context, toolbarTheme);
        int primaryColor = ThemeUtils.getPrimaryColor(themed);
        // The primary colour read from the toolbar-themed context must be the toolbar_text colour
        // resource.
        assertEquals(context.getResources().getColor(R.color.toolbar_text), primaryColor);
        // The toolbar theme sets no secondary colour, so the secondary equals the primary.
        assertEquals(primaryColor, ThemeUtils.getSecondaryColor(themed, primaryColor));
    }
}
