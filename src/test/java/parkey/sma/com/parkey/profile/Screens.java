package parkey.sma.com.parkey.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import stubserver.Store;

import static parkey.sma.com.parkey.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Moves through the profile screens as a user does: clicks, typing, and the screens they start. */
final class Screens {
    private Screens() {
    }

    /** The driver's app started as after login, with the profile hub opened from the drawer. */
    static UserProfileMainActivity hub(Store.User driver) throws Exception {
        Activity start = Backend.launch(driver.username, Backend.PASSWORD);
        return open(start, R.id.user_profile_drawer, UserProfileMainActivity.class);
    }

    /** Clicks the view and shows the activity that the click starts. */
    static <T extends Activity> T open(Activity from, int view, Class<T> type) {
        click(from, view);
        return follow(from, type);
    }

    /** Waits until the activity starts another (after a server answer) and shows that one. */
    static <T extends Activity> T awaitStart(Activity from, Class<T> type) throws Exception {
        Backend.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, type);
    }

    /** Shows the activity that from started last; from is paused under it, as Android does. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T shown = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int view) {
        activity.findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int view, String text) {
        ((EditText) activity.findViewById(view)).setText(text);
    }


    /** The text of view textId in each row of the screen's list. */
    static List<String> rows(Activity activity, int textId) {
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** Waits for the alert with that message (after a server answer). */
    static void awaitAlert(String message) throws Exception {
        Backend.waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** Taps the row whose view textId shows text. */
    static void tapRow(Activity activity, int textId, String text) {
        int position = rows(activity, textId).indexOf(text);
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
