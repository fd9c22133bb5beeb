/*
 * Drives the profile's archive and promo-code screens under Robolectric against the stub server,
 * through the Screens and Backend helpers. Each test makes its own driver with Backend.newDriver
 * and, where needed, adds a closed reservation whose id is derived from the driver's id, so tests
 * do not collide in the shared store. The archive tests open the list from the hub, tap a row,
 * wait for the invoice details, send the invoice, and read the mail the server recorded for the
 * driver. The promo tests type a code, save it, and check both the alert and the wallet on the
 * server, including when the network is cut at either of two points or the screen is rotated.
 */
package parkey.sma.com.parkey.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.PromoCodesActivity;
import parkey.sma.com.parkey.activity.UserProfileArchievedDetailsActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive of closed parkings with its invoices, and the promo codes that fill the wallet. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveAndPromoTest {

    @Test
    public void archivedParkingShowsItsDetailsAndSendsItsInvoice() throws Exception {
        Store.User driver = Backend.newDriver();
        Store.Reservation closed = closedParking(driver);
        UserProfileArchievedDetailsActivity archive = Screens.open(Screens.hub(driver), R.id.archieved_btn_user_profile_main, UserProfileArchievedDetailsActivity.class);

        // The list arrives from the server, so the test waits until at least one row is shown.
        Backend.waitFor(() -> !Screens.rows(archive, R.id.id_item_archieved_list).isEmpty());
        assertEquals(Collections.singletonList(closed.id), Screens.rows(archive, R.id.id_item_archieved_list));
        assertEquals("PARCHEGGIO DUOMO", Screens.rows(archive, R.id.parking_item_archieved_list).get(0));

        Screens.tapRow(archive, R.id.id_item_archieved_list, closed.id);
        Backend.waitFor(() -> !Backend.text(archive, R.id.car_number_archieved_details_invoice).isEmpty());
        // The stub data masks the card as four groups, with the driver's id minus its first
        // character shown last.
        assertEquals("**** **** **** " + driver.id.substring(1), Backend.text(archive, R.id.card_number_archieved_details_invoice));
        assertEquals("AB" + driver.id.substring(1) + "CD", Backend.text(archive, R.id.car_number_archieved_details_invoice));
        // Entered at 09:00 and left at 11:30, which gives 0 days, 2 hours and 30 minutes.
        assertTrue(Backend.text(archive, R.id.duration_txt_archieved_details_invoice).endsWith("0gg 2h 30 m"));

        Screens.click(archive, R.id.action_btn_archieved_details_invoice);
        Backend.waitFor(() -> archive.getString(R.string.bill_sent).equals(ShadowToast.getTextOfLatestToast()));
        String mail = Backend.server().lastMailTo(driver.email);
        assertTrue(mail, mail.startsWith("Invoice for reservation " + closed.id));
        // The mail names the card by its token, here the one the new driver starts with.
        assertTrue(mail, mail.contains("Card: 41QWERTYUIO" + driver.id));
        // Sending the invoice leaves no fragment on the back stack.
        assertEquals(0, archive.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void archiveWorksAfterARotationAndInvoicesTheCardThatPaid() throws Exception {
        Store.User driver = Backend.newDriver();
        // A second card for the same driver, with its own token, so the mail can show which card
        // is named.
        Store.Card second = new Store.Card();
        second.id = "9" + driver.id;
        second.user_id = driver.id;
        second.gestToken = "52ASDFGHJKL" + driver.id;
        second.card_type_id = "1";
        second.expiration_month = "10";
        second.expiration_year = "2031";
        second.cvv = "456";
        Backend.server().store.cards.add(second);
        Store.Reservation closed = closedParking(driver);
        // The reservation object is already in the store, so setting its card here changes what
        // the server returns.
        closed.card_id = second.id;
        ActivityController<UserProfileArchievedDetailsActivity> controller = archive(Screens.hub(driver));

        // Rotates the archive before a row is tapped; the rest must work on the recreated
        // instance.
        controller.recreate();
        UserProfileArchievedDetailsActivity archive = controller.get();
        Backend.waitFor(() -> !Screens.rows(archive, R.id.id_item_archieved_list).isEmpty());
        Screens.tapRow(archive, R.id.id_item_archieved_list, closed.id);
        Backend.waitFor(() -> !Backend.text(archive, R.id.car_number_archieved_details_invoice).isEmpty());
        Screens.click(archive, R.id.action_btn_archieved_details_invoice);
        Backend.waitFor(() -> archive.getString(R.string.bill_sent).equals(ShadowToast.getTextOfLatestToast()));
        String mail = Backend.server().lastMailTo(driver.email);
        // The invoice names the card that paid, not the driver's first card.
        assertTrue(mail, mail.contains("Card: " + second.gestToken));
    }

    /** The user leaves while the details, then the invoice, are on their way. */
    @Test
    public void answersThatComeAfterTheArchiveIsLeftAreDropped() throws Exception {
        Store.User driver = Backend.newDriver();
        Store.Reservation closed = closedParking(driver);
        UserProfileMainActivity hub = Screens.hub(driver);

        ActivityController<UserProfileArchievedDetailsActivity> archive = archive(hub);
        // The details request is sent, and the screen is destroyed straight after; quiet lets the
        // answer arrive with no screen, and the test fails if that throws.
        Screens.tapRow(archive.get(), R.id.id_item_archieved_list, closed.id);
        archive.pause().stop().destroy();
        quiet();

        ActivityController<UserProfileArchievedDetailsActivity> again = archive(hub);
        Screens.tapRow(again.get(), R.id.id_item_archieved_list, closed.id);
        Backend.waitFor(() -> !Backend.text(again.get(), R.id.car_number_archieved_details_invoice).isEmpty());
        Screens.click(again.get(), R.id.action_btn_archieved_details_invoice);
        // This time it is the invoice's answer that comes back after the screen is destroyed; the
        // wait below makes sure the server handled the request first.
        again.pause().stop().destroy();
        Backend.waitFor(() -> Backend.server().lastMailTo(driver.email) != null);
        quiet();
    }

    private static Store.Reservation closedParking(Store.User driver) throws Exception {
        Store.Reservation closed = new Store.Reservation();
        // The id is 800000 plus the driver's numeric id, one per driver; user, car and card all
        // reuse the driver's id.
        closed.id = String.valueOf(800000 + Integer.parseInt(driver.id));
        closed.user_id = closed.car_id = closed.card_id = driver.id;
        closed.parking_id = "1";
        closed.status_id = "5";
        closed.enter_time = "2026-03-02 09:00:00";
        closed.payment_time = "2026-03-02 11:20:00";
        closed.exit_time = "2026-03-02 11:30:00";
        // The times give a stay of 2h30 that was paid 10 minutes before the exit.
        closed.value = 4.5f;
        Backend.server().store.reservations.add(closed);
        return closed;
    }

    /** The archive opened from the hub, with its list loaded. */
    private static ActivityController<UserProfileArchievedDetailsActivity> archive(UserProfileMainActivity hub) throws Exception {
        Screens.click(hub, R.id.archieved_btn_user_profile_main);
        ActivityController<UserProfileArchievedDetailsActivity> archive = Robolectric.buildActivity(UserProfileArchievedDetailsActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        Backend.waitFor(() -> !Screens.rows(archive.get(), R.id.id_item_archieved_list).isEmpty());
        return archive;
    }

    /** Runs the main looper long enough for the stand-in's answers to arrive. */
    private static void quiet() throws Exception {
        // The condition turns true only once 1500 ms have passed, so waitFor keeps running until
        // then.
        long end = System.currentTimeMillis() + 1500;
        Backend.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void promoCodeFillsTheWallet() throws Exception {
        Store.User driver = Backend.newDriver();
        PromoCodesActivity promo = Screens.open(Screens.hub(driver), R.id.promo_btn_user_profile_main, PromoCodesActivity.class);
        String euro = " " + promo.getString(R.string.euro);
        // The wallet starts at zero, formatted with two decimals followed by a space and the euro
        // string.
        assertEquals(String.format("%.02f", 0f) + euro, Backend.text(promo, R.id.pocket_txt_view));

        Screens.type(promo, R.id.enter_edit_text, "WELCOME5");
        Screens.click(promo, R.id.save_button);
        Screens.awaitAlert(promo.getString(R.string.promocode_added));

        // WELCOME5 adds 5 to the driver's wallet on the server.
        assertEquals(5f, driver.extra_wallet, 0.001);
        assertEquals(String.format("%.02f", 5f) + euro, Backend.text(promo, R.id.pocket_txt_view));
        // Confirming the alert returns to the hub and closes the promo screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.awaitStart(promo, UserProfileMainActivity.class);
        assertTrue(promo.isFinishing());
    }

    @Test
    public void promoCodeFailuresAreShownAndFreeTheScreen() throws Exception {
        Store.User driver = Backend.newDriver();
        PromoCodesActivity promo = Screens.open(Screens.hub(driver), R.id.promo_btn_user_profile_main, PromoCodesActivity.class);
        Screens.type(promo, R.id.enter_edit_text, "WELCOME5");

        // The network is cut only around the save, and the finally block restores it so that later
        // steps and tests run online.
        Backend.network(false);
        try {
            Screens.click(promo, R.id.save_button);
            Screens.awaitAlert(promo.getString(R.string.error_connection));
        } finally {
            Backend.network(true);
        }
        // A failed request must dismiss the progress dialog that the save opened.
        assertFalse(progress().isShowing());
        assertEquals(0f, driver.extra_wallet, 0.001);

        // the code is taken, then the network goes before the user data is reloaded (the answer
        // waits on the main looper, which runs only from the next line that waits)
        promo.findViewById(R.id.save_button).performClick();
        long end = System.currentTimeMillis() + 15000;
        // Polls the server's copy of the wallet every 5 ms, for at most 15 seconds, until the code
        // has been taken.
        while (wallet(driver) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Backend.network(false);
        try {
            Screens.awaitAlert(promo.getString(R.string.connection_error_message));
        } finally {
            Backend.network(true);
        }
        assertFalse(progress().isShowing());
        // The code was taken before the failure, so the wallet keeps its 5.
        assertEquals(5f, driver.extra_wallet, 0.001);
    }

    @Test
    public void promoAnswerAfterARotationIsDropped() throws Exception {
        Store.User driver = Backend.newDriver();
        UserProfileMainActivity hub = Screens.hub(driver);
        Screens.click(hub, R.id.promo_btn_user_profile_main);
        ActivityController<PromoCodesActivity> promo = Robolectric.buildActivity(PromoCodesActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        Screens.type(promo.get(), R.id.enter_edit_text, "WELCOME5");
        Screens.click(promo.get(), R.id.save_button);

        // Rotates the screen while the save is pending; the test then waits until the facade's
        // user data shows the new wallet of 5.
        promo.recreate();
        Backend.waitFor(() -> ParkeyFacade.getInstance().getUserData().getUser().getExtra_wallet() == 5f);
    }

    private static float wallet(Store.User driver) throws Exception {
        // Reads the server's wallet while holding the lock of the server object, as the polling
        // loop does from the test thread.
        synchronized (Backend.server()) {
            return driver.extra_wallet;
        }
    }

    private static ProgressDialog progress() {
        // The first progress dialog among the shown dialogs, or null when none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) return (ProgressDialog) dialog;
        }
        return null;
    }

    @Test
    public void unknownPromoCodeShowsWhyAndLeavesTheWallet() throws Exception {
        Store.User driver = Backend.newDriver();
        PromoCodesActivity promo = Screens.open(Screens.hub(driver), R.id.promo_btn_user_profile_main, PromoCodesActivity.class);

        Screens.type(promo, R.id.enter_edit_text, "NONESISTE");
        Screens.click(promo, R.id.save_button);
        // A code the server does not know ends with that alert, and leaves both the wallet and the
        // screen as they were.
        Screens.awaitAlert(promo.getString(R.string.alert_11));

        assertEquals(0f, driver.extra_wallet, 0.001);
        assertNull(shadowOf(promo).getNextStartedActivity());
    }
}
