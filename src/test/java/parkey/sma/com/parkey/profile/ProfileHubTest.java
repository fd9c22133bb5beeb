/*
 * Checks the profile hub against the stub server: the user it shows, the five buttons that start
 * the profile screens, saving name, phone and newsletter, changing the password, and deleting the
 * account. Each test makes a fresh driver and opens the hub through Screens.hub. It then acts on
 * the views and reads the same Store.User object that the server changes. Steps that depend on a
 * server reply call Backend.waitFor before asserting. Screens started by a click are checked
 * through the shadow's next started intent.
 */
package parkey.sma.com.parkey.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.PromoCodesActivity;
import parkey.sma.com.parkey.activity.UserProfileArchievedDetailsActivity;
import parkey.sma.com.parkey.activity.UserProfileBillingsDetailsActivity;
import parkey.sma.com.parkey.activity.UserProfileCarDetailsActivity;
import parkey.sma.com.parkey.activity.UserProfileCardDetailsActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile hub, opened from the drawer: the user, the ways to the profile screens, the account itself. */
@RunWith(RobolectricTestRunner.class)
public class ProfileHubTest {

    @Test
    public void hubShowsTheUserAndOpensTheProfileScreens() throws Exception {
        Store.User driver = Backend.newDriver();
        UserProfileMainActivity hub = Screens.hub(driver);

        // The header joins name and surname, and the user that newDriver makes shows as Mario
        // Rossi.
        assertEquals("Mario Rossi", Backend.text(hub, R.id.name_txt_user_profile_main));
        assertEquals(driver.email, Backend.text(hub, R.id.email_txt_user_profile_main));
        assertEquals(View.GONE, hub.findViewById(R.id.debit_btn_user_profile_main).getVisibility()); // no debt
        int[] buttons = {R.id.cars_btn_user_profile_main, R.id.cards_btn_user_profile_main, R.id.billings_btn_user_profile_main,
                R.id.archieved_btn_user_profile_main, R.id.promo_btn_user_profile_main};
        Class<?>[] screens = {UserProfileCarDetailsActivity.class, UserProfileCardDetailsActivity.class, UserProfileBillingsDetailsActivity.class,
                UserProfileArchievedDetailsActivity.class, PromoCodesActivity.class};
        // buttons and screens are paired by index, so each click must start the class at the same
        // position. getNextStartedActivity consumes the intent, so each pass reads only the intent
        // its own click produced.
        for (int i = 0; i < buttons.length; i++) {
            Screens.click(hub, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** editProfileWithNameSurname, and notifyProfileCompleted once the edit completes the profile. */
    @Test
    public void profileEditReachesTheServerAndCompletesTheProfile() throws Exception {
        Store.User driver = Backend.newDriver();
        // The surname is cleared on the server before the hub loads, so the hub opens on an
        // incomplete profile and the header shows only the first name.
        driver.surname = "";
        UserProfileMainActivity hub = Screens.hub(driver);
        assertEquals("Mario", Backend.text(hub, R.id.name_txt_user_profile_main));
        Screens.click(hub, R.id.save_btn_user_profile_main); // the empty surname is not sent
        assertEquals(hub.getString(R.string.surname_not_entered), ShadowToast.getTextOfLatestToast());
        // The refusal appears in two places: as the latest toast and as the error set on the
        // surname field.
        assertEquals(hub.getString(R.string.surname_not_entered), ((EditText) hub.findViewById(R.id.surname_edit_user_profile_main)).getError().toString());

        Screens.type(hub, R.id.surname_edit_user_profile_main, "Bianchi");
        Screens.type(hub, R.id.phone_edit_user_profile_main, "3331234567");
        ((CheckBox) hub.findViewById(R.id.newsletter_checkbox_user_profile_main)).setChecked(true);
        Screens.click(hub, R.id.save_btn_user_profile_main);
        // The server sets profile_completed only once the edit reaches it. The assertions after
        // this line read the fields the server wrote on the same driver object.
        Backend.waitFor(() -> driver.profile_completed);

        assertEquals("Bianchi", driver.surname);
        assertEquals("3331234567", driver.phone_number);
        assertTrue(driver.newsletter);
        assertEquals(hub.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        // The header is rebuilt from the saved values, so it now joins the new surname.
        assertEquals("Mario Bianchi", Backend.text(hub, R.id.name_txt_user_profile_main));
    }

    @Test
    public void passwordChangeReachesTheServerAndTheSavedLogin() throws Exception {
        Store.User driver = Backend.newDriver();
        UserProfileMainActivity hub = Screens.hub(driver);

        Screens.type(hub, R.id.password_edit_user_profile_main, "nuova123");
        Screens.click(hub, R.id.password_btn_user_profile_main);
        // The success toast marks the end of the request. The server password, the cleared field
        // and the stored login are checked only after it appears.
        Backend.waitFor(() -> hub.getString(R.string.profile_password_changed).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("nuova123", driver.password);
        assertEquals("", Backend.text(hub, R.id.password_edit_user_profile_main));
        // The facade can still authenticate, and for the same user id, so the saved login follows
        // the new password.
        assertTrue(ParkeyFacade.getInstance().canAuthenticate());
        assertEquals(driver.id, ParkeyFacade.getInstance().getUserData().getUser().getId());
    }

    /** The server keeps an account with a debt, and so does the app; once paid, the account goes. */
    @Test
    public void accountIsDeletedOnlyWhenTheServerAgrees() throws Exception {
        Store.User driver = Backend.newDriver();
        UserProfileMainActivity hub = Screens.hub(driver);
        // The debt is set after the hub has loaded. The hub never shows it, and only the server
        // meets it when it judges the delete request.
        driver.extra_wallet = -3;
        deleteAccount(hub);
        Screens.awaitAlert("a reservation is in progress or a debt unpaid"); // the server's refusal
        // After the refusal nothing is started, the user stays in the store and the facade stays
        // authenticated.
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertTrue(Backend.server().store.users.contains(driver));
        assertTrue(ParkeyFacade.getInstance().isAuthenticated());

        // With the debt cleared, the same confirm path succeeds. The app starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, forgets the saved login, removes the user on the server and
        // finishes the hub.
        driver.extra_wallet = 0;
        deleteAccount(hub);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // take it on the next line.
        Backend.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Backend.server().store.users.contains(driver));
        assertFalse(ParkeyFacade.getInstance().canAuthenticate());
        assertTrue(hub.isFinishing());
    }

    /**
     * Clicks delete and then confirms with the positive button of the latest dialog. Both calls in
     * the test rely on that dialog being the one this click opened.
     */
    private static void deleteAccount(UserProfileMainActivity hub) {
        Screens.click(hub, R.id.delete_btn_user_profile_main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
