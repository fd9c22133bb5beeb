/*
 * Drives StartActivity under Robolectric against the stub server's store and checks what happens
 * after launch: the update dialog, which depends on the store's minimum and latest version
 * strings; the prompt for an incomplete profile, set up here by deleting the driver's cars; and
 * the drawer's entries and logout. Each test takes a fresh driver from Backend.newDriver and
 * launches and leaves the screen through MapScreenTest helpers. Dialogs are read as
 * ShadowAlertDialog's latest dialog and pressed through click. The first test changes version
 * state that later launches share, so it restores that state in a finally block.
 */
package parkey.sma.com.parkey.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.FavoriteActivity;
import parkey.sma.com.parkey.activity.InformationActivity;
import parkey.sma.com.parkey.activity.LimitedTrafficZoneActivity;
import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.ReservationActiveActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * StartActivity around its map: the version check, the incomplete-profile prompt and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void upgradeDialogOpensTheStoreAndIsOptionalOnlyWhenSuggested() throws Exception {
        StartActivity start = MapScreenTest.launch(Backend.newDriver());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the app's 1.0 is the seed's minimum and latest
        MapScreenTest.leave(start);
        // version is the store's shared object, so changes made here reach every later launch in
        // this process until the finally block resets them.
        Store.Version version = Backend.server().store.version;
        // A minimum above the app's 1.0 makes the update mandatory. The dialog hides its negative
        // button (GONE), and the positive button starts a market VIEW intent for this package.
        version.minimum = "1.1";
        try {
            start = MapScreenTest.launch(Backend.newDriver());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(start.getString(R.string.alert_update_title), shadowOf(dialog).getTitle().toString());
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            // getNextStartedActivity pops the intent that the positive button fired, so each
            // intent is checked once.
            Intent store = shadowOf(start).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + start.getPackageName(), store.getDataString());

            MapScreenTest.leave(start);
            // With the minimum back at 1.0 and the latest at 1.1, the same dialog comes back as a
            // suggestion. Its negative button closes it and starts nothing.
            version.minimum = "1.0";
            version.latest = "1.1";
            start = MapScreenTest.launch(Backend.newDriver());
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(start.getString(R.string.alert_update_title), shadowOf(dialog).getTitle().toString());
            click(dialog, AlertDialog.BUTTON_NEGATIVE);
            assertNull(shadowOf(start).getNextStartedActivity());
        } finally {
            // The chained assignment sets both strings back to 1.0. The first assertion of a test
            // relies on that value, and the reset runs even when an assertion above fails.
            version.minimum = version.latest = "1.0";
        }
    }

    @Test
    public void incompleteProfileIsOfferedTheProfileScreen() throws Exception {
        Store.User driver = Backend.newDriver();
        // With every car of this driver removed, the launch is expected to show the
        // incomplete-registration message.
        Backend.server().store.cars.removeIf(car -> car.user_id.equals(driver.id));

        StartActivity start = MapScreenTest.launch(driver);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.alert_register_incomplete), shadowOf(dialog).getMessage().toString());
        // Declining leaves the map in place and starts no activity.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(start).getNextStartedActivity());

        // the map's reservation button asks again, and its OK opens the profile
        MapScreenTest.tap(start, "Parcheggio Duomo");
        // After the marker named in the store is selected, the reservation button shows a
        // different message, alert_profilo. Its positive button starts UserProfileMainActivity.
        start.findViewById(R.id.reservation_actionbtn_map).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.alert_profilo), shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(UserProfileMainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // the next start asks again while the profile is still incomplete, and "yes" opens the profile
        MapScreenTest.leave(start);
        // reset clears ShadowAlertDialog's record. Without it, the latest dialog read below could
        // be the one left over from the reservation step.
        ShadowAlertDialog.reset();
        start = MapScreenTest.launch(driver);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.alert_register_incomplete), shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(UserProfileMainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerNamesAUserWithoutNameAndSurnameByTheUsername() throws Exception {
        Store.User driver = Backend.newDriver();
        // The chained assignment clears both name and surname on the store's user. Removing the
        // cars as well sets up the case where the drawer header falls back to the username.
        driver.name = driver.surname = null;
        Backend.server().store.cars.removeIf(car -> car.user_id.equals(driver.id));
        StartActivity start = MapScreenTest.launch(driver);
        assertEquals(driver.username, MapScreenTest.text(start, R.id.userName_txt_drawer));

        // back to the screen: the drawer fills its entries again
        MapScreenTest.leave(start);
        // Calling restart, start and resume by hand replays a return to the screen without
        // rebuilding the activity. The second assertion then checks the header that is filled
        // again on resume.
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnRestart(start);
        android.callActivityOnStart(start);
        android.callActivityOnResume(start);
        assertEquals(driver.username, MapScreenTest.text(start, R.id.userName_txt_drawer));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndLogoutReturnsToTheLauncher() throws Exception {
        StartActivity start = MapScreenTest.launch(Backend.newDriver());
        // LinkedHashMap keeps insertion order, so the entries are clicked in a fixed sequence.
        // Each one maps a drawer view id to the activity its click must start.
        Map<Integer, Class<? extends Activity>> entries = new LinkedHashMap<>();
        entries.put(R.id.user_profile_drawer, UserProfileMainActivity.class);
        entries.put(R.id.reservation_txt_drawer, ReservationActiveActivity.class);
        entries.put(R.id.favorite_txt_drawer, FavoriteActivity.class);
        entries.put(R.id.layout_nearest_drawer, LimitedTrafficZoneActivity.class);
        entries.put(R.id.info_txt_drawer, InformationActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> entry : entries.entrySet()) {
            start.findViewById(entry.getKey()).performClick();
            Intent intent = shadowOf(start).getNextStartedActivity();
            assertEquals(entry.getValue().getName(), intent.getComponent().getClassName());
            // Building each target from the captured intent and checking that it is not finishing
            // shows the screen accepts the intent as sent, not only that the intent was requested.
            assertFalse(Robolectric.buildActivity(entry.getValue(), intent).setup().get().isFinishing());
        }

        // logout forgets the user and goes back to the launcher, which then offers login again
        start.findViewById(R.id.logout_btn_details_settings).performClick();

        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Together the two flags start the launcher in a new task and clear the old one, so
        // StartActivity no longer sits beneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(start.isFinishing() && ParkeyFacade.getInstance().getUserData() == null);
        // Logout must leave the saved login username empty. The empty default also passes when the
        // key is absent.
        assertEquals("", SharedPreferencsHelpers.getStringFromPrefs(start, SharedPreferencsHelpers.PREFS_LOGIN_USERNAME_KEY, ""));
        Activity launcher = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Backend.waitFor(() -> true);
        // A visible choices layout means the launcher offers login and registration again, because
        // no user is kept.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.choices_layout_main).getVisibility());
    }

    /** A tap on a dialog button; the dialog hands it on through the main looper. */
    static void click(AlertDialog dialog, int button) throws Exception {
        // Callers read started activities right after this call. Returning before the dialog
        // closes would miss the intent that the button fires.
        dialog.getButton(button).performClick();
        Backend.waitFor(() -> !dialog.isShowing());
    }
}
