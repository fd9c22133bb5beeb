/*
 * Sends six synthetic drags to a plain View carrying an OnSwipeTouchListener and records which
 * swipe callback each one reaches. Each drag is one down, move and up gesture starting at (400,
 * 400). The expected list shows that the larger axis decides the direction when both move, and
 * that a drag of exactly 100 pixels records nothing.
 */
package parkey.sma.com.parkey.utils;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OnSwipeTouchListenerTest {

    /** A fling's larger movement gives its direction; one of 100 pixels or less is no swipe. */
    @Test
    public void flingsBecomeSwipesByTheirLargerMovement() {
        final List<String> swipes = new ArrayList<>();
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public boolean onSwipeRight() {
                return swipes.add("right");
            }

            @Override
            public boolean onSwipeLeft() {
                return swipes.add("left");
            }

            @Override
            public boolean onSwipeTop() {
                return swipes.add("top");
            }

            @Override
            public boolean onSwipeBottom() {
                return swipes.add("bottom");
            }
        });
        fling(view, -300, 0);
        fling(view, 300, -120);
        // Negative y is upward on screen, so this drag, larger in y, counts as top.
        fling(view, 120, -300);
        fling(view, 0, 300);
        // These last two drags move exactly 100 pixels, which is not more than 100, so they add
        // nothing to the list.
        fling(view, 100, 0);
        fling(view, 0, -100);
        assertEquals(Arrays.asList("left", "right", "top", "bottom"), swipes);
    }

    private static void fling(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t, so they form one gesture lasting 100 ms, with the
        // move halfway along the path.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
    }
}
