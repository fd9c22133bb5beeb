/*
 * Exercises the driver's cards under Robolectric: a card number is built for each driver, sent
 * through the add form, then edited and deleted, with each result checked in the stub server's
 * store. cardNumber derives a 16-digit number from the driver's id with a Luhn check digit, which
 * can be spoilt on purpose to draw a refusal. After each accepted change the card screen starts a
 * new card screen, which awaitStart returns for the next step. The refused cases stay on the add
 * form, so fillNewCard opens it only when no form is already on the back stack.
 */
package parkey.sma.com.parkey.profile;

import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.UserProfileCardDetailsActivity;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's cards, from the profile hub: a new card goes through the gateway's token, then is edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void cardIsTokenisedAddedEditedAndDeleted() throws Exception {
        Store.User driver = Backend.newDriver();
        String number = cardNumber(driver, 0);
        // The list masks all but the last four of the 16 digits.
        String row = "**** **** **** " + number.substring(12);
        UserProfileCardDetailsActivity cards = Screens.open(Screens.hub(driver), R.id.cards_btn_user_profile_main, UserProfileCardDetailsActivity.class);

        fillNewCard(cards, number, "12", "30");
        // A card that is accepted leads to a new card screen, which shows the updated list.
        cards = Screens.awaitStart(cards, UserProfileCardDetailsActivity.class);
        assertTrue(Screens.rows(cards, R.id.number_item_card_list).contains(row));
        Store.Card card = card(driver, number);
        assertEquals("Mario Rossi", card.owner_name);
        // The year is stored as the two digits chosen in the spinner.
        assertEquals("30", card.expiration_year);

        Screens.tapRow(cards, R.id.number_item_card_list, row);
        assertEquals("12", Backend.text(cards, R.id.month_txt_profile_card_details_modify));
        Screens.type(cards, R.id.name_txtedit_profile_card_details_modify, "Anna Rossi");
        ((CheckBox) cards.findViewById(R.id.favorite_checkbox_profile_card_details_modify)).setChecked(true);
        Screens.click(cards, R.id.toolbar_right_btn_profile_card_details_modify);
        cards = Screens.awaitStart(cards, UserProfileCardDetailsActivity.class);
        assertEquals("Anna Rossi", card.owner_name);
        // The store's card object is the one edited, so the new name and the favourite flag show
        // on it.
        assertTrue(card.favorite);

        Screens.tapRow(cards, R.id.number_item_card_list, row);
        // The confirm button of the edit form is the one that deletes the card.
        Screens.click(cards, R.id.confirm_btn__profile_card_details_modify);
        cards = Screens.awaitStart(cards, UserProfileCardDetailsActivity.class);
        assertFalse(Screens.rows(cards, R.id.number_item_card_list).contains(row));
        assertNull(card(driver, number));
    }

    /** The gateway's refusal (number, expiry) and the server's (a card already there) reach the user; nothing is stored. */
    @Test
    public void refusedCardsShowWhy() throws Exception {
        Store.User driver = Backend.newDriver();
        String number = cardNumber(driver, 0);
        UserProfileCardDetailsActivity cards = Screens.open(Screens.hub(driver), R.id.cards_btn_user_profile_main, UserProfileCardDetailsActivity.class);

        // A spoilt check digit, so the number fails the Luhn check and the gateway refuses it.
        fillNewCard(cards, cardNumber(driver, 1), "12", "30");
        Screens.awaitAlert("invalid card number");
        // A valid number with an expiry of 01/26 is refused as expired.
        fillNewCard(cards, number, "01", "26");
        Screens.awaitAlert("card expired");
        assertNull(card(driver, number));

        fillNewCard(cards, number, "12", "30");
        cards = Screens.awaitStart(cards, UserProfileCardDetailsActivity.class);
        // The same number again, after it was accepted once, is refused by the server as a card
        // already stored.
        fillNewCard(cards, number, "12", "30");
        Screens.awaitAlert(cards.getString(R.string.carta_same));
        // The driver holds two cards after one accepted add, so the duplicate was not stored.
        assertEquals(2, Backend.server().store.cards.stream().filter(c -> driver.id.equals(c.user_id)).count());
        assertNull(shadowOf(cards).getNextStartedActivity());
    }

    @Test
    public void networkLostAfterTheTokenShowsTheConnectionAlert() throws Exception {
        Store.User driver = Backend.newDriver();
        String number = cardNumber(driver, 0);
        UserProfileCardDetailsActivity cards = Screens.open(Screens.hub(driver), R.id.cards_btn_user_profile_main, UserProfileCardDetailsActivity.class);

        Screens.click(cards, R.id.toolbar_right_btn_card_profile);
        Screens.type(cards, R.id.cardnumber_txtedit_profile_card_details_add, number);
        Screens.type(cards, R.id.cardCvv_editTxt_profile_card_details_add, "123");
        select((Spinner) cards.findViewById(R.id.month_spinner_profile_card_details_add), "12");
        select((Spinner) cards.findViewById(R.id.year_spinner_profile_card_details_add), "30");
        // A plain click, not Screens.click, so the main looper does not run and the token's answer
        // stays queued.
        cards.findViewById(R.id.confirm_btn_profile_card_details_add).performClick();
        // the token's answer waits on the main looper, which runs only from awaitAlert: the
        // network goes before the card is sent
        long end = System.currentTimeMillis() + 15000;
        // The looper stops being idle once the token's answer is queued; the loop waits for that,
        // for at most 15 seconds.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Backend.network(false);
        try {
            Screens.awaitAlert(cards.getString(R.string.connection_error_message));
        } finally {
            Backend.network(true);
        }
    }

    /** Opens the add form over the list and sends a card; name and email come filled from the profile. */
    private static void fillNewCard(UserProfileCardDetailsActivity cards, String number, String month, String year) {
        // After a refusal the add form is still on the back stack, so it is opened only when the
        // back stack is empty.
        if (cards.getFragmentManager().getBackStackEntryCount() == 0) {
            Screens.click(cards, R.id.toolbar_right_btn_card_profile);
        }
        Screens.type(cards, R.id.cardnumber_txtedit_profile_card_details_add, number);
        Screens.type(cards, R.id.cardCvv_editTxt_profile_card_details_add, "123");
        select((Spinner) cards.findViewById(R.id.month_spinner_profile_card_details_add), month);
        select((Spinner) cards.findViewById(R.id.year_spinner_profile_card_details_add), year);
        Screens.click(cards, R.id.confirm_btn_profile_card_details_add);
    }

    @SuppressWarnings("unchecked")
    private static void select(Spinner spinner, String value) {
        // Finds the spinner entry whose label equals the value; -1 means the value is not offered,
        // which fails the assertion.
        int position = ((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(value);
        assertTrue(value + " is offered", position >= 0);
        spinner.setSelection(position);
    }

    /** A card number of the driver's own (no other test holds it), valid by the Luhn check unless spoilt. */
    static String cardNumber(Store.User driver, int spoilt) {
        // "49" followed by the numeric id padded to 13 digits gives 15 digits; for id 7 that is
        // 490000000000007.
        String body = "49" + String.format("%013d", Long.parseLong(driver.id));
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            int digit = body.charAt(body.length() - 1 - i) - '0';
            // Walking from the right, digits at even positions are doubled, minus 9 when over 9,
            // as they will be once the check digit is added; for id 7 this gives 5 + 9 + 8 = 22.
            sum += i % 2 == 1 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        // The check digit for a sum of 22 is (10 - 2) % 10 = 8, so the number is 4900000000000078;
        // spoilt = 1 makes it 9.
        return body + (10 - sum % 10 + spoilt) % 10;
    }

    private static Store.Card card(Store.User driver, String number) throws Exception {
        for (Store.Card c : Backend.server().store.cards) {
            // The store keeps only a token, so a card is matched by its owner and by the token
            // ending in the number's last four digits.
            if (driver.id.equals(c.user_id) && c.gestToken.endsWith(number.substring(12))) {
                return c;
            }
        }
        return null;
    }
}
