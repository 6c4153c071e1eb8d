/*
 * Tests the date picker window under Robolectric by driving its month wheel with a synthetic touch
 * drag. The drag helper sends a down event, ten evenly spaced moves and an up event to a wheel,
 * then idles the main looper so the scroll can settle. The test inflates the picker layout around
 * a window opened on 31 January 2012 and lays it out. It then drags the month wheel and checks the
 * month and day wheels, the changing listener's old and new values, and the text the pick listener
 * gets when OK is clicked.
 */
package com.evrebex.tracker.pedometer.wheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.evrebex.tracker.pedometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DatePickerWindowTest {

    /** Drags a wheel by dy pixels, slowly enough not to fling, and lets it settle. */
    static void drag(WheelView wheel, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // With the moves 100 ms apart, dy is split into tenths; for dy = -100 the finger sits
            // at -10, -20 … -100, which keeps the speed low.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        // The up comes 500 ms after the last move, at the final offset, so the pointer ends its
        // travel at rest.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Runs the posted main-looper tasks over two seconds of simulated time, so the wheel's
        // scrolling work is done before the caller reads its current item.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    @Test
    public void scrollingTheMonthTellsTheListenersAndClampsTheDay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.layout_date_picker, null);
        DatePickerWindow window = new DatePickerWindow(activity,
                new SimpleDateFormat("yyyy-MM-dd").parse("2012-01-31"), root);
        // These are one-element arrays because a lambda can only capture effectively final locals
        // but can write into an array they point to.
        final String[] picked = new String[1];
        window.setOnDatePickListener((date, text) -> picked[0] = text);
        // Without a measure and layout the wheels keep a height of 0, so the drag distance
        // month.getHeight() / 5f would be 0 and nothing would scroll.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 480, root.getMeasuredHeight());

        WheelView month = (WheelView) root.findViewById(R.id.date_picker_month);
        final int[] changes = new int[2];
        month.addChangingListener((wheel, oldValue, newValue) -> { changes[0] = oldValue; changes[1] = newValue; });
        // One item up: January to February; the 31st becomes the 29th of the leap year.
        drag(month, -month.getHeight() / 5f);
        assertEquals(1, month.getCurrentItem());
        // The listener reports item indices, so 0 → 1 is January → February.
        assertEquals(0, changes[0]);
        assertEquals(1, changes[1]);
        // Day items are zero-based, so item 28 is the 29th.
        assertEquals(28, ((WheelView) root.findViewById(R.id.date_picker_day)).getCurrentItem());

        root.findViewById(R.id.button_picker_ok).performClick();
        assertEquals("2012-02-29", picked[0]);
    }
}
