/*
 * Checks the app as the launcher starts it. The manifest's application is ParkeyFacade and its
 * launcher activity is MainActivity. A start with no saved credentials offers login, registration
 * and tutorial. A saved user whom the server reports as barred is shown only an alert. The second
 * test uses Backend to create the user and launch with its credentials.
 */
package parkey.sma.com.parkey;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import parkey.sma.com.parkey.activity.LoginActivity;
import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.RegisterActivity;
import parkey.sma.com.parkey.activity.TutorialActivity;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOffersLoginRegistrationAndTutorial() {
        Application app = RuntimeEnvironment.getApplication();
        // The application class comes from the manifest, so the app's own onCreate has already
        // run.
        assertEquals(ParkeyFacade.class, app.getClass());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup takes the activity through create, start and resume. With no credentials saved,
        // the choices are shown.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.choices_layout_main).getVisibility());
        assertEquals(LoginActivity.class.getName(), startedBy(main, R.id.login_btn_main));
        assertEquals(RegisterActivity.class.getName(), startedBy(main, R.id.register_btn_main));
        assertEquals(TutorialActivity.class.getName(), startedBy(main, R.id.tutorial_btn_main));
    }

    @Test
    public void barredUserGetsOnlyTheAlert() throws Exception {
        Store.User driver = Backend.newDriver();
        // The flag belongs to the store that every test in this JVM shares, so the finally block
        // must reset it or later launches would be barred.
        Backend.server().store.blacklisted = true;
        try {
            Activity main = Backend.launch(driver.username, Backend.PASSWORD);
            assertEquals(MainActivity.class, main.getClass());
            assertEquals(main.getString(R.string.main_blacklisted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Both the choices and the progress view are hidden, so the alert is all the user
            // sees.
            assertEquals(View.GONE, main.findViewById(R.id.choices_layout_main).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.progress_main).getVisibility());
        } finally {
            Backend.server().store.blacklisted = false;
        }
    }

    /**
     * getNextStartedActivity consumes the intent, so each call reads only what its own click
     * started. A click that starts nothing ends in a NullPointerException.
     */
    private static String startedBy(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
