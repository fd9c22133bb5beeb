/*
 * Adds, edits and deletes a billing profile through the profile screens, and checks each result in
 * the stub server's store. After each confirmation the billing screen starts the hub, so reopen
 * waits for that and opens the billing list again before the next step. The stored address is one
 * string made of the street, postal code and city joined by semicolons, which the edit form splits
 * back into fields. A second test stores an address without its city and checks that the form
 * still opens, with the city field empty.
 */
package parkey.sma.com.parkey.profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.UserProfileBillingsDetailsActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Billing profiles, from the profile hub: each change is saved on the server and the screen returns to the hub. */
@RunWith(RobolectricTestRunner.class)
public class BillingsTest {

    @Test
    public void billingProfileIsAddedEditedAndDeleted() throws Exception {
        Store.User driver = Backend.newDriver();
        UserProfileMainActivity hub = Screens.hub(driver);
        UserProfileBillingsDetailsActivity billings = Screens.open(hub, R.id.billings_btn_user_profile_main, UserProfileBillingsDetailsActivity.class);

        // The toolbar button opens the add form over the list.
        Screens.click(billings, R.id.toolbar_right_btn_billings_profile);
        Screens.type(billings, R.id.businessName_billing_add, "Rossi Srl");
        Screens.type(billings, R.id.address_billing_add, "Via Roma 1");
        Screens.type(billings, R.id.codicePostale_billing_add, "20121");
        Screens.type(billings, R.id.citta_billing_add, "Milano");
        Screens.type(billings, R.id.vat_billing_add, "01234567890");
        Screens.click(billings, R.id.confirm_btn_billing_add);
        // Confirming sends the profile and leaves for the hub, so the list is checked on a new
        // billing screen.
        billings = reopen(billings);
        assertEquals(Collections.singletonList("Rossi Srl"), Screens.rows(billings, R.id.name_item_billings_list));
        Store.Billing billing = billing(driver);
        // The three address fields are joined with semicolons into one stored value, and the VAT
        // code is stored apart.
        assertEquals("Via Roma 1;20121;Milano", billing.address);
        assertEquals("01234567890", billing.vat_code);

        // Tapping the row opens the edit form filled from the stored profile.
        Screens.tapRow(billings, R.id.name_item_billings_list, "Rossi Srl");
        assertEquals("Milano", Backend.text(billings, R.id.citta_billing_details_modify));
        Screens.type(billings, R.id.businessName_billing_details_modify, "Rossi Spa");
        Screens.type(billings, R.id.citta_billing_details_modify, "Monza");
        Screens.click(billings, R.id.toolbar_right_btn_profile_billing_details_modify);
        billings = reopen(billings);
        assertEquals(Collections.singletonList("Rossi Spa"), Screens.rows(billings, R.id.name_item_billings_list));
        // The object read from the store before the edit is the one changed, so only the city part
        // of its address moves.
        assertEquals("Via Roma 1;20121;Monza", billing.address);

        Screens.tapRow(billings, R.id.name_item_billings_list, "Rossi Spa");
        // The delete button in the edit form removes the profile on the server.
        Screens.click(billings, R.id.delete_btn__profile_billing_details_modify);
        billings = reopen(billings);
        assertEquals(Collections.emptyList(), Screens.rows(billings, R.id.name_item_billings_list));
        assertNull(billing(driver));
    }

    @Test
    public void billingStoredWithoutItsCityOpensForEditing() throws Exception {
        Store.User driver = Backend.newDriver();
        Store.Billing stored = new Store.Billing();
        // The billing id and the user id both reuse the driver's id.
        stored.id = stored.user_id = driver.id;
        stored.name = "Rossi Srl";
        // Only two semicolon-separated parts are stored, with no city.
        stored.address = "Via Roma 1;20121";
        stored.vat_code = "01234567890";
        Backend.server().store.billings.add(stored);
        UserProfileBillingsDetailsActivity billings = Screens.open(Screens.hub(driver), R.id.billings_btn_user_profile_main, UserProfileBillingsDetailsActivity.class);

        Screens.tapRow(billings, R.id.name_item_billings_list, "Rossi Srl");
        assertEquals("Via Roma 1", Backend.text(billings, R.id.address_billing_details_modify));
        assertEquals("20121", Backend.text(billings, R.id.codicePostale_billing_details_modify));
        // The missing third part leaves the city field empty.
        assertEquals("", Backend.text(billings, R.id.citta_billing_details_modify));
    }

    /** After a change the screen goes back to the hub; the user opens the billing profiles again from there. */
    private static UserProfileBillingsDetailsActivity reopen(UserProfileBillingsDetailsActivity billings) throws Exception {
        // Waits until the billing screen starts the hub, then opens the billing list from that
        // hub.
        UserProfileMainActivity hub = Screens.awaitStart(billings, UserProfileMainActivity.class);
        return Screens.open(hub, R.id.billings_btn_user_profile_main, UserProfileBillingsDetailsActivity.class);
    }

    /**
     * The first billing in the store that belongs to the driver, or null when the driver has none.
     */
    private static Store.Billing billing(Store.User driver) throws Exception {
        for (Store.Billing b : Backend.server().store.billings) {
            if (driver.id.equals(b.user_id)) {
                return b;
            }
        }
        return null;
    }
}
