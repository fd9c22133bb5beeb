/*
 * Exercises AreaCActivity, reached from StartActivity's drawer through LimitedTrafficZoneActivity.
 * There a typed code and the chosen car's plate are joined as code.plate and sent by SMS only
 * after the user confirms. Each test edits the stub store's cars for a fresh driver before logging
 * in. send fills the code and presses the toolbar button, click presses a button on the latest
 * alert dialog, and sms() reads Robolectric's record of sent messages. Other cases: a missing
 * code, a driver without a car, and the activity built with no user data.
 */
package parkey.sma.com.parkey.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.AreaCActivity;
import parkey.sma.com.parkey.activity.LimitedTrafficZoneActivity;
import parkey.sma.com.parkey.activity.UserProfileCarDetailsActivity;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AreaCTest {

    @Test
    public void drawerAreaCSendsCodeDotPlateBySmsOnConfirmation() throws Exception {
        Store.User driver = Backend.newDriver();
        // Every car of the new driver gets the same plate, so the expected text holds whichever
        // car the spinner shows first.
        for (Store.Car car : Backend.server().store.cars) {
            if (driver.id.equals(car.user_id)) {
                car.number = "AB123CD";
            }
        }
        Activity areaC = areaC(driver);
        send(areaC, "4711");
        // Pressing send only opens the confirmation. Nothing is sent until its positive button is
        // pressed.
        assertNull(sms().getLastSentTextMessageParams());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        // The text is the code, a dot, then the plate, so 4711 and AB123CD give 4711.AB123CD.
        assertEquals("4711.AB123CD", sent.getText());
    }

    @Test
    public void driverWithoutCarIsSentToTheCarDetails() throws Exception {
        Store.User driver = Backend.newDriver();
        // With no car to read a plate from, confirming is expected to open
        // UserProfileCarDetailsActivity instead of sending.
        Backend.server().store.cars.removeIf(car -> driver.id.equals(car.user_id));
        Activity areaC = areaC(driver);
        send(areaC, "4711");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(UserProfileCarDetailsActivity.class, InformationTest.follow(areaC).getClass());
        assertNull(sms().getLastSentTextMessageParams());
    }

    /** Restored after the app's process was restarted, before any login: no user data yet. */
    @Test
    public void areaCOpensWithoutUserData() throws Exception {
        Activity areaC = Robolectric.buildActivity(AreaCActivity.class).setup().get();
        // The activity must build without a logged-in user and show an empty car list.
        assertEquals(0, ((Spinner) areaC.findViewById(R.id.car_spinner)).getCount());
    }

    /** Without a code only its error shows; the chosen car's plate is offered; No sends nothing. */
    @Test
    public void smsNeedsCodeAndConfirmationAndCarriesTheChosenPlate() throws Exception {
        Store.User driver = Backend.newDriver();
        // A second car for the same driver gives the spinner two entries. The test expects
        // position 1 to be this ZZ999ZZ car.
        Store.Car second = new Store.Car();
        second.id = "9" + driver.id;
        second.user_id = driver.id;
        second.car_type_id = "1";
        second.number = "ZZ999ZZ";
        second.favorite = false;
        Backend.server().store.cars.add(second);
        Activity areaC = areaC(driver);

        send(areaC, "");
        // An empty code shows exactly one dialog, the error, and no confirmation.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(areaC.getString(R.string.areac_dialog__error_message_1), message());
        click(DialogInterface.BUTTON_POSITIVE);

        ((Spinner) areaC.findViewById(R.id.car_spinner)).setSelection(1);
        send(areaC, "A1");
        // The confirmation spells out the text: code A1 and plate ZZ999ZZ give A1.ZZ999ZZ.
        // Pressing the negative button afterwards must leave no SMS recorded.
        assertEquals("Inviare l'SMS con il testo: A1.ZZ999ZZ", message());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(sms().getLastSentTextMessageParams());
    }

    private static Activity areaC(Store.User driver) throws Exception {
        // Backend.launch must land on StartActivity, which fromDrawer checks. The zone screen's
        // Area C entry is then clicked and followed.
        Activity zone = InformationTest.fromDrawer(Backend.launch(driver.username, Backend.PASSWORD), R.id.layout_nearest_drawer);
        assertEquals(LimitedTrafficZoneActivity.class, zone.getClass());
        zone.findViewById(R.id.areac_layout_profileMain).performClick();
        Activity areaC = InformationTest.follow(zone);
        assertEquals(AreaCActivity.class, areaC.getClass());
        return areaC;
    }

    private static void send(Activity areaC, String code) throws Exception {
        ((EditText) areaC.findViewById(R.id.code_edit_text)).setText(code);
        areaC.findViewById(R.id.toolbar_right_btn_send_sms).performClick();
        Backend.waitFor(() -> true);
    }

    private static void click(int button) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        Backend.waitFor(() -> true);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }
}
