/*
 * Checks the tutorial's six GIF pages and its dot indicator by drawing views into bitmaps and
 * reading pixel colours. swipe synthesizes a down, move and up gesture on the shown page's GIF
 * view. assertPage then checks that only the current page's shape colour appears and that the
 * highlighted dot's position among the dots matches the page. One test pages forward past the end
 * and back again; the other recreates the activity, as on rotation, and checks the pages again.
 */
package parkey.sma.com.parkey.info;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes View.draw fill real pixels, which count and the dot scan then read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

    /** The shape colour of parkeytutorial_1..6.gif. */
    private static final int[] COLOURS = {0xFF1565C0, 0xFFF57C00, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFF00838F};
    /**
     * Exact pixel value of the highlighted indicator dot, compared pixel by pixel in assertPage.
     */
    private static final int ACTIVE_DOT = 0xFF1565C0;

    @Test
    public void swipesPageThroughTheSixGifsWithTheIndicator() throws Exception {
        // With no credentials the launcher shows its choices, including the tutorial button used
        // next.
        Activity main = Backend.launch(null, null);
        main.findViewById(R.id.tutorial_btn_main).performClick();
        Activity tutorial = InformationTest.follow(main);
        assertEquals(TutorialActivity.class, tutorial.getClass());

        swipe(tutorial, 300); // back on the first page: stays
        for (int page = 0; page < 6; page++) {
            assertPage(tutorial, page);
            swipe(tutorial, -300); // left: next page, none after the last
        }
        // The sixth left swipe went past the last page and the pager stayed on page 5. One right
        // swipe then returns to page 4.
        assertPage(tutorial, 5);
        swipe(tutorial, 300);
        assertPage(tutorial, 4);
    }

    @Test
    public void rotatedTutorialShowsItsPagesAgain() throws Exception {
        Activity main = Backend.launch(null, null);
        main.findViewById(R.id.tutorial_btn_main).performClick();
        // The controller is kept, not only its activity, so that recreate can be called on it
        // below.
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Backend.waitFor(() -> true);
        assertPage(tutorial.get(), 0);

        tutorial.recreate(); // the device is turned: Android builds the screen and its pages again
        Backend.waitFor(() -> true);
        assertPage(tutorial.get(), 0);
        swipe(tutorial.get(), -300);
        assertPage(tutorial.get(), 1);
    }

    private static void assertPage(Activity tutorial, int page) {
        // the page's GIF: its shape's colour is drawn, no other page's
        Bitmap gif = draw(page(tutorial));
        for (int colour : COLOURS) {
            // Each of the six colours must appear exactly when it is this page's colour. For page
            // 2, COLOURS[2] must have a pixel count above zero and the other five must count zero.
            assertEquals(colour == COLOURS[page], count(gif, colour) > 0);
        }
        // the indicator's highlighted dot, counted from the left along its middle row
        Bitmap dots = draw(tutorial.findViewById(R.id.pager));
        // dot counts rising edges, from a zero pixel to a non-zero one, and starts at -1, so six
        // dots end at 5. highlighted keeps the index of the last dot that has an ACTIVE_DOT pixel:
        // if the third dot has one, it ends at 2.
        int dot = -1, highlighted = -1;
        for (int x = 0, before = 0; x < dots.getWidth(); x++) {
            int pixel = dots.getPixel(x, dots.getHeight() / 2);
            if (pixel != 0 && before == 0) {
                dot++;
            }
            if (pixel == ACTIVE_DOT) {
                highlighted = dot;
            }
            // before starts at 0, so a dot that begins at x = 0 is still counted.
            before = pixel;
        }
        assertEquals(5, dot);
        assertEquals(page, highlighted);
    }

    private static int count(Bitmap bitmap, int colour) {
        // getPixels copies the whole bitmap into one array, row after row, so a single loop counts
        // every pixel.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int pixel : pixels) {
            n += pixel == colour ? 1 : 0;
        }
        return n;
    }

    private static View page(Activity tutorial) {
        // Looks up whichever fragment the container holds now, so it returns the GIF view of the
        // page on screen. getView must be non-null, which holds once the activity is set up.
        return tutorial.getFragmentManager().findFragmentById(R.id.pager_tutorial_container).getView().findViewById(R.id.tutorialGifViewer);
    }

    /** A fling across the shown page's GIF view, dx pixels sideways in 100 ms. */
    private static void swipe(Activity tutorial, float dx) throws Exception {
        View view = page(tutorial);
        long t = SystemClock.uptimeMillis();
        // The gesture starts at the view's centre. A negative dx moves left, toward the next page.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Timestamps are offset from t, so the gesture covers dx in 100 ms: 300 pixels gives 3
        // pixels per ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        Backend.waitFor(() -> true);
    }

    private static Bitmap draw(View view) {
        // The bitmap is sized to the laid-out view. createBitmap throws if the width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
