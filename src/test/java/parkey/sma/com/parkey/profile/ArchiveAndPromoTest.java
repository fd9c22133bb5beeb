package parkey.sma.com.parkey.profile;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.PromoCodesActivity;
import parkey.sma.com.parkey.activity.UserProfileArchievedDetailsActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive of closed parkings with its invoices, and the promo codes that fill the wallet. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveAndPromoTest {

    @Test
    public void archivedParkingShowsItsDetailsAndSendsItsInvoice() throws Exception {
        Store.User driver = Backend.newDriver();
        Store.Reservation closed = new Store.Reservation();
        closed.id = String.valueOf(800000 + Integer.parseInt(driver.id));
        closed.user_id = closed.car_id = closed.card_id = driver.id;
        closed.parking_id = "1";
        closed.status_id = "5";
        closed.enter_time = "2026-03-02 09:00:00";
        closed.payment_time = "2026-03-02 11:20:00";
        closed.exit_time = "2026-03-02 11:30:00";
        closed.value = 4.5f;
        Backend.server().store.reservations.add(closed);
        UserProfileArchievedDetailsActivity archive = Screens.open(Screens.hub(driver), R.id.archieved_btn_user_profile_main, UserProfileArchievedDetailsActivity.class);

        Backend.waitFor(() -> !Screens.rows(archive, R.id.id_item_archieved_list).isEmpty());
        assertEquals(Collections.singletonList(closed.id), Screens.rows(archive, R.id.id_item_archieved_list));
        assertEquals("PARCHEGGIO DUOMO", Screens.rows(archive, R.id.parking_item_archieved_list).get(0));

        Screens.tapRow(archive, R.id.id_item_archieved_list, closed.id);
        Backend.waitFor(() -> !Backend.text(archive, R.id.car_number_archieved_details_invoice).isEmpty());
        assertEquals("**** **** **** " + driver.id.substring(1), Backend.text(archive, R.id.card_number_archieved_details_invoice));
        assertEquals("AB" + driver.id.substring(1) + "CD", Backend.text(archive, R.id.car_number_archieved_details_invoice));
        assertTrue(Backend.text(archive, R.id.duration_txt_archieved_details_invoice).endsWith("0gg 2h 30 m"));

        Screens.click(archive, R.id.action_btn_archieved_details_invoice);
        Backend.waitFor(() -> archive.getString(R.string.bill_sent).equals(ShadowToast.getTextOfLatestToast()));
        String mail = Backend.server().lastMailTo(driver.email);
        assertTrue(mail, mail.startsWith("Invoice for reservation " + closed.id));
        assertTrue(mail, mail.contains("Card: 41QWERTYUIO" + driver.id));
        assertEquals(0, archive.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void promoCodeFillsTheWallet() throws Exception {
        Store.User driver = Backend.newDriver();
        PromoCodesActivity promo = Screens.open(Screens.hub(driver), R.id.promo_btn_user_profile_main, PromoCodesActivity.class);
        String euro = " " + promo.getString(R.string.euro);
        assertEquals(String.format("%.02f", 0f) + euro, Backend.text(promo, R.id.pocket_txt_view));

        Screens.type(promo, R.id.enter_edit_text, "WELCOME5");
        Screens.click(promo, R.id.save_button);
        Screens.awaitAlert(promo.getString(R.string.promocode_added));

        assertEquals(5f, driver.extra_wallet, 0.001);
        assertEquals(String.format("%.02f", 5f) + euro, Backend.text(promo, R.id.pocket_txt_view));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.awaitStart(promo, UserProfileMainActivity.class);
        assertTrue(promo.isFinishing());
    }

    @Test
    public void unknownPromoCodeShowsWhyAndLeavesTheWallet() throws Exception {
        Store.User driver = Backend.newDriver();
        PromoCodesActivity promo = Screens.open(Screens.hub(driver), R.id.promo_btn_user_profile_main, PromoCodesActivity.class);

        Screens.type(promo, R.id.enter_edit_text, "NONESISTE");
        Screens.click(promo, R.id.save_button);
        Screens.awaitAlert(promo.getString(R.string.alert_11));

        assertEquals(0f, driver.extra_wallet, 0.001);
        assertNull(shadowOf(promo).getNextStartedActivity());
    }
}
