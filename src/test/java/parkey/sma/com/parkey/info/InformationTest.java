/*
 * Checks the Information entry of StartActivity's drawer and provides navigation helpers that the
 * other tests in this package reuse. fromDrawer opens the drawer and clicks an entry. follow
 * builds, from its recorded intent, the activity that another activity started last. The test
 * opens InformationActivity, then each of its three list rows, and checks the screen each row
 * starts.
 */
package parkey.sma.com.parkey.info;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.ContactActivity;
import parkey.sma.com.parkey.activity.InfoActivity;
import parkey.sma.com.parkey.activity.InformationActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.activity.TutorialActivity;

import static parkey.sma.com.parkey.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Test
    public void drawerInformationOpensInfoContactAndTutorial() throws Exception {
        Activity start = Backend.launch(Backend.newDriver().username, Backend.PASSWORD);
        Activity information = fromDrawer(start, R.id.info_txt_drawer);
        assertEquals(InformationActivity.class, information.getClass());
        // A driver from Backend.newDriver is expected to show as Mario Rossi in this title.
        assertEquals("Mario Rossi", text(information, R.id.toolbar_information_title));

        ListView list = (ListView) information.findViewById(R.id.info_listView);
        // Rows 0, 1 and 2 start Info, Contact and Tutorial, in that order.
        Activity info = item(list, 0);
        assertEquals(InfoActivity.class, info.getClass());
        assertEquals(info.getString(R.string.info_text), text(info, R.id.info_text));
        Activity contact = item(list, 1);
        assertEquals(ContactActivity.class, contact.getClass());
        assertEquals(contact.getString(R.string.contact_text), text(contact, R.id.contact_text));
        Activity tutorial = item(list, 2);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        assertNotNull(tutorial.findViewById(R.id.tutorialGifViewer));
    }

    /** Opens StartActivity's drawer, clicks the entry and returns the activity it starts. */
    static Activity fromDrawer(Activity start, int entry) throws Exception {
        assertEquals(StartActivity.class, start.getClass());
        ((DrawerLayout) start.findViewById(R.id.navigation_drawer)).openDrawer(Gravity.START);
        start.findViewById(entry).performClick();
        return follow(start);
    }

    /** Builds and shows the activity the given one started last. */
    static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is resolved by name from the intent's component, so follow works for any
        // target. getNextStartedActivity consumes the intent, so when nothing was started the null
        // intent fails here.
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Backend.waitFor(() -> true);
        return next;
    }

    private static Activity item(ListView list, int position) throws Exception {
        // performItemClick needs the row view at position, so the helper waits until all three
        // rows are laid out.
        Backend.waitFor(() -> list.getChildCount() == 3);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // The list's context is the hosting activity, and that activity records the intent the
        // click starts.
        return follow((Activity) list.getContext());
    }

}
