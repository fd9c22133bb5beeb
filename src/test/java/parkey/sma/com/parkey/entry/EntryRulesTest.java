/*
 * Robolectric tests drive the entry, exit and payment screens against stub gate devices and the
 * stub server reached through Backend, then check both the screens and the store records. Most
 * tests make a fresh driver, seed a reservation for it, open the start screen with home, tap a
 * button, and wait with Backend.waitFor until a fragment, an activity start or a toast appears.
 * The tests read status_id "2" as parked and "3" as paid. The server's gateway and the network are
 * shared, so each test that swaps them puts them back in a finally block. NavigationHost records
 * the direct navigation fragment's callbacks, and parkedFor builds a reservation model for the fee
 * timing check.
 */
package parkey.sma.com.parkey.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.MapFragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.fragment.ExitFragment;
import parkey.sma.com.parkey.fragment.MapsFragment;
import parkey.sma.com.parkey.fragment.NavigationDirectFragment;
import parkey.sma.com.parkey.fragment.ParkedFragment;
import parkey.sma.com.parkey.fragment.PaymentFragment;
import stubdevices.GateDevice;
import stubserver.PaymentGateway;
import stubserver.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static parkey.sma.com.parkey.Backend.text;
import static parkey.sma.com.parkey.entry.EntryJobsTest.*;

/** The rules and branches under entry, payment and exit. */
@RunWith(RobolectricTestRunner.class)
public class EntryRulesTest {

    @Test
    public void nextFeeFallsDueWhenTheStartedHourEnds() throws Exception {
        // 40 minutes after 1 h 20 min parked (the fees themselves: reserve.ReservationRulesTest)
        String next = parkedFor(80 * 60).nextPayStepTimeString(ReservationDatamodel.FormatHM.FormatHMS, 3600);
        // 00:39:59 is also accepted because a second may pass between building the enter time and
        // computing the remainder.
        assertTrue(next, next.equals("00:40:00") || next.equals("00:39:59"));
    }

    @Test
    public void entryWithAReservationEntersIt() throws Exception {
        GateDevice gate = new GateDevice(DUOMO_ENTRY);
        Store.User driver = Backend.newDriver();
        // The reservation is seeded at parking 1 with status "1", then made into one not yet
        // entered: no enter time, not a direct entry, and reserved at its own timestamp.
        Store.Reservation r = seed(driver, "1", "1", 0, null);
        r.enter_time = null;
        r.direct_entry = false;
        r.reservation_time = r.timestamp;
        StartActivity start = home(driver);
        gate.advertise(-60);
        start.findViewById(R.id.entry_actionbtn_map).performClick();

        Backend.waitFor(() -> main(start) instanceof ParkedFragment);
        // The entry must move the seeded record itself to status "2" and stamp its enter time,
        // rather than create another reservation.
        assertSame(r, reservationOf(driver));
        assertEquals("2", r.status_id);
        assertNotNull(r.enter_time);
    }

    @Test
    public void failedGateConnectionOpensNothing() throws Exception {
        GateDevice entry = new GateDevice(DUOMO_ENTRY);
        // The first connection fails, so the app falls back to MainActivity with the
        // verifica_parcheggio toast, and no reservation is created for the walk-in driver.
        entry.failNextConnection();
        Store.User walkIn = Backend.newDriver();
        StartActivity start = home(walkIn);
        entry.advertise(-60);
        start.findViewById(R.id.entry_actionbtn_map).performClick();

        Backend.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(start.getString(R.string.verifica_parcheggio), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.opened());
        assertNull(reservationOf(walkIn));

        GateDevice exit = new GateDevice(DUOMO_EXIT);
        exit.failNextConnection();
        Store.User paid = Backend.newDriver();
        // Parked 70 minutes with status "3" and paid 5 minutes ago, inside the 30 minutes that
        // thirtyMinutesToLeaveAfterPaying checks, so the start screen offers the exit.
        seed(paid, "1", "3", 70 * 60, 5 * 60);
        StartActivity home = home(paid);
        exit.advertise(-60);
        home.findViewById(R.id.action_btn_exit).performClick();
        // The failed exit ends when the progress bar is gone. By then the touch-blocking flag must
        // be cleared, and the driver must still be on ExitFragment with the payment recorded.
        Backend.waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertFalse(exit.opened());
        assertTrue(main(home) instanceof ExitFragment);
        assertEquals("3", reservationOf(paid).status_id);
    }

    @Test
    public void gateRefusingTheAppReportsItOnce() throws Exception {
        GateDevice entry = new GateDevice(DUOMO_ENTRY);
        // The gate answers with another key, so it refuses the app.
        entry.otherKey();
        StartActivity start = home(Backend.newDriver());
        entry.advertise(-60);
        start.findViewById(R.id.entry_actionbtn_map).performClick();

        Backend.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // Running the main looper to idle lets any delayed second report run before counting, so
        // the checks prove a single MainActivity start and a single toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(entry.opened());
    }

    @Test
    public void unreachableOrUnknownGateEndsTheEntry() throws Exception {
        GateDevice far = new GateDevice(DUOMO_ENTRY);
        far.outOfRange();
        StartActivity start = home(Backend.newDriver());
        far.advertise(-60);
        start.findViewById(R.id.entry_actionbtn_map).performClick();
        // Within 30 s the app makes exactly two connection attempts and registers no LE scan while
        // retrying.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // the first failed attempt is tried once more, without scanning meanwhile
        assertEquals(2, far.attempts());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // Another 30 s adds no attempt, so the entry gives up after two tries and falls back to
        // MainActivity with the verifica_parcheggio toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Backend.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(start.getString(R.string.verifica_parcheggio), ShadowToast.getTextOfLatestToast());
        assertEquals(2, far.attempts());

        GateDevice unknown = new GateDevice(DUOMO_ENTRY);
        // Here the gate is reached but not found during discovery, and the entry ends the same way
        // without opening it.
        unknown.failNextDiscovery();
        StartActivity again = home(Backend.newDriver());
        unknown.advertise(-60);
        again.findViewById(R.id.entry_actionbtn_map).performClick();
        Backend.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(unknown.opened());
    }

    @Test
    public void phoneWithoutBluetoothShowsTheMap() throws Exception {
        new GateDevice(DUOMO_ENTRY); // drops the Bluetooth helper of an earlier test
        // Bluetooth is reported unsupported before the start screen is built, so that screen shows
        // the map and the error toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        StartActivity start = home(Backend.newDriver());
        assertTrue(main(start) instanceof MapsFragment);
        assertEquals(start.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }

    /** An activity that shows the direct navigation to a parking and takes its button's actions. */
    public static class NavigationHost extends Activity implements NavigationDirectFragment.CallbackNavigationDirectFragment {
        /**
         * Each callback appends "ble <code>" or "manual <reservation id>" in call order, and
         * directNavigationButtonEntersThroughItsHost compares against this list.
         */
        final List<String> actions = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The frame gets R.id.mainLayout so that navigateTo and the test can replace fragments
            // into it.
            frame.setId(R.id.mainLayout);
            setContentView(frame);
        }

        public void directEntryBleAction(String bleCode) {
            actions.add("ble " + bleCode);
        }

        public void directEntryManualAction(String idReservation) {
            actions.add("manual " + idReservation);
        }

        /**
         * The fragment's toolbar is accepted and ignored, since the host has no bar of its own.
         */
        public void setToolbar(Toolbar toolbar) {
        }
    }

    @Test
    public void directNavigationButtonEntersThroughItsHost() throws Exception {
        Store.User driver = Backend.newDriver();
        // The start screen is opened for the driver first, and navigateTo then takes its parkings
        // from the shared ParkeyFacade.
        home(driver);
        NavigationHost host = Robolectric.buildActivity(NavigationHost.class).setup().get();
        NavigationDirectFragment duomo = navigateTo(host, "1");
        // With the entry button set to the Duomo entry gate, a tap must reach the host as a BLE
        // entry with that code.
        duomo.showEntryBtn(DUOMO_ENTRY);
        host.findViewById(R.id.action_btn_navigation_direct).performClick();
        assertEquals(List.of("ble " + DUOMO_ENTRY), host.actions);

        // another screen over it and back: the view and its map are made again, with the parking
        host.getFragmentManager().beginTransaction().replace(R.id.mainLayout, new Fragment()).addToBackStack(null).commit();
        Backend.waitFor(() -> true);
        host.getFragmentManager().popBackStack();
        Backend.waitFor(() -> duomo.getView() != null);
        // The rebuilt map must hold exactly one marker, the parking's, so the parking survives the
        // view being made again.
        assertEquals(1, ((MapFragment) duomo.getChildFragmentManager().findFragmentById(R.id.map_navigation_direct)).getMap().getMarkers().size());

        // the staffed parking asks the staff; a request that cannot be sent gives the touches back
        NavigationDirectFragment staffed = navigateTo(host, "2");
        // The network is switched off inside try/finally so that a timed-out wait cannot leave
        // later tests offline.
        Backend.network(false);
        try {
            host.findViewById(R.id.action_btn_navigation_direct).performClick();
            Backend.waitFor(() -> host.getString(R.string.entry_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Backend.network(true);
        }
        // Once the failed request is reported, the window must take touches again.
        assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        host.findViewById(R.id.action_btn_navigation_direct).performClick();
        // With the network back, the second tap reaches the host as a manual entry carrying the
        // reservation id now stored for the driver.
        Backend.waitFor(() -> host.actions.size() == 2);
        assertEquals("manual " + reservationOf(driver).id, host.actions.get(1));
    }

    /**
     * Searches the facade's parkings by id, puts a navigation fragment for the match into the
     * host's frame and waits for its view. An unknown id throws AssertionError, so the test fails
     * at that point.
     */
    private static NavigationDirectFragment navigateTo(NavigationHost host, String parkingId) throws Exception {
        for (ParkingDatamodel parking : ParkeyFacade.getInstance().parkings.getParkings()) {
            if (parking.getId().equals(parkingId)) {
                NavigationDirectFragment navigation = NavigationDirectFragment.newInstance(parking);
                host.getFragmentManager().beginTransaction().replace(R.id.mainLayout, navigation).commit();
                Backend.waitFor(() -> navigation.getView() != null);
                return navigation;
            }
        }
        throw new AssertionError("no parking " + parkingId);
    }

    @Test
    public void cardPaymentApprovedOrAbandoned() throws Exception {
        // The stored gateway refuses charges, which the second half of this test relies on. It is
        // saved here and restored in the finally block.
        PaymentGateway decline = Backend.server().gateway;
        // A one-element array lets the lambda record the amount charged.
        final float[] charged = {0};
        Backend.server().gateway = (token, cvv, amount, reference) -> {
            charged[0] = amount;
            return true;
        };
        try {
            Store.User driver = Backend.newDriver();
            // Two units of credit go into the wallet before 90 minutes of parking are paid, and
            // the promotion uses all of them.
            driver.extra_wallet = 2;
            seed(driver, "1", "2", 90 * 60, null);
            StartActivity start = home(driver);
            openPayment(start).getView().findViewById(R.id.pay_confirmPayment).performClick();
            Backend.waitFor(() -> main(start) instanceof ExitFragment);
            assertEquals(4f, charged[0], 0.001); // 6 less the 2 of the promotion
            assertEquals("3", reservationOf(driver).status_id);
            assertEquals(0f, driver.extra_wallet, 0.001);
        } finally {
            Backend.server().gateway = decline;
        }

        // A second driver pays with the refusing gateway: the alert appears, and its negative
        // button abandons the payment.
        Store.User driver = Backend.newDriver();
        seed(driver, "1", "2", 90 * 60, null);
        StartActivity start = home(driver);
        PaymentFragment payment = openPayment(start);
        payment.getView().findViewById(R.id.pay_confirmPayment).performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Backend.waitFor(() -> payment.getDialog() == null || !payment.getDialog().isShowing());
        // Abandoning keeps the driver parked with status "2" and takes nothing from the wallet.
        assertTrue(main(start) instanceof ParkedFragment);
        assertEquals("2", reservationOf(driver).status_id);
        assertEquals(0f, driver.extra_wallet, 0.001);

        // back on the parked screen after the app was away: the countdown runs again
        controller(start).pause().resume();
        // The current countdown text is captured, and the wait lasts until it changes, which
        // proves the timer restarted after resume.
        String next = text(start, R.id.next_time_price_parked);
        Backend.waitFor(() -> !next.equals(text(start, R.id.next_time_price_parked)));
    }

    @Test
    public void paymentThatCannotGoOnLeavesTheDialogUsable() throws Exception {
        Store.User driver = Backend.newDriver();
        for (Store.Card card : Backend.server().store.cards)
            if (card.user_id.equals(driver.id)) card.cvv = null; // the favourite card, kept without its CVV
        // A second card with a CVV is added for the driver, so the card spinner has a choice at
        // position 1.
        Store.Card other = new Store.Card();
        other.id = "7" + driver.id;
        other.user_id = driver.id;
        other.gestToken = "41ASDFGHJKL9999";
        other.cvv = "321";
        Backend.server().store.cards.add(other);
        seed(driver, "1", "2", 90 * 60, null);
        StartActivity start = home(driver);
        PaymentFragment payment = openPayment(start);
        View confirm = payment.getView().findViewById(R.id.pay_confirmPayment);
        // With no CVV on the selected card the payment cannot start, and the dialog must stay as
        // it was before the tap.
        confirm.performClick();
        assertUsable(payment);

        // the other card, as the connection drops: neither the promotion nor the charge gets through
        ((Spinner) payment.getView().findViewById(R.id.pay_myCardsSpinner)).setSelection(1);
        withoutConnection(() -> {
            confirm.performClick();
            awaitConnectionAlert();
        });
        assertUsable(payment);

        // refused by the gateway, then the credit asked for as the connection drops
        ShadowAlertDialog.reset();
        confirm.performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        withoutConnection(() -> {
            refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            awaitConnectionAlert();
        });
        assertUsable(payment);
        // Neither the refused charge nor the failed credit request changes the reservation.
        assertEquals("2", reservationOf(driver).status_id);

        // paid at last, but the refresh after it fails (the password changed on another phone)
        PaymentGateway decline = Backend.server().gateway;
        // The replacement gateway approves the charge and changes the driver's password, so the
        // refresh after paying cannot log in.
        Backend.server().gateway = (token, cvv, amount, reference) -> {
            driver.password = "changed";
            return true;
        };
        try {
            ShadowAlertDialog.reset();
            confirm.performClick();
            awaitConnectionAlert();
        } finally {
            Backend.server().gateway = decline;
        }
        // The payment is recorded as "3" even though the refresh failed, and the dialog is usable
        // again: progress hidden and cancellable.
        assertEquals("3", reservationOf(driver).status_id);
        assertEquals(View.INVISIBLE, payment.getView().findViewById(R.id.progressBarHolder).getVisibility());
        assertTrue(shadowOf(payment.getDialog()).isCancelable());
    }

    /** The payment dialog as before the tap: confirm enabled, no progress, cancellable. */
    private static void assertUsable(PaymentFragment payment) {
        assertTrue(payment.getView().findViewById(R.id.pay_confirmPayment).isEnabled());
        assertEquals(View.INVISIBLE, payment.getView().findViewById(R.id.progressBarHolder).getVisibility());
        assertTrue(shadowOf(payment.getDialog()).isCancelable());
    }

    @Test
    public void paymentAnsweredAfterTheScreenIsLeftStillRefreshes() throws Exception {
        // The listener added below appends each request URL here as the request finishes, so the
        // string keeps their order.
        final String[] answered = {""};
        Store.User driver = Backend.newDriver();
        seed(driver, "1", "2", 90 * 60, null);
        StartActivity start = home(driver);
        PaymentFragment payment = openPayment(start);
        ParkeyFacade.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] += request.getUrl());
        PaymentGateway decline = Backend.server().gateway;
        Backend.server().gateway = (token, cvv, amount, reference) -> true;
        try {
            synchronized (Backend.server()) { // the server answers once the driver has left the screen
                payment.getView().findViewById(R.id.pay_confirmPayment).performClick();
                leave(start);
            }
            Backend.waitFor(() -> answered[0].matches(".*do_pay_token_new.*loginMobile.*")); // the charge, then the refresh
        } finally {
            Backend.server().gateway = decline;
        }
        // Both the store and the app's own user data must show the paid status, so the refresh ran
        // even with the screen gone.
        assertEquals("3", reservationOf(driver).status_id);
        assertEquals("3", ParkeyFacade.getInstance().getUserData().getReservation().get(0).getStatusId());
    }

    @Test
    public void thirtyMinutesToLeaveAfterPaying() throws Exception {
        Store.User inTime = Backend.newDriver();
        // Parked 70 minutes and paid 10 minutes ago: 30 minus 10 leaves 20:00 to leave. The wait
        // lasts until the exit countdown shows a minute from 10 to 19, that is, once it has ticked
        // below 20:00.
        seed(inTime, "1", "3", 70 * 60, 10 * 60);
        StartActivity start = home(inTime);
        assertTrue(main(start) instanceof ExitFragment);
        Backend.waitFor(() -> text(start, R.id.next_price_txt_exit).matches("1\\d:\\d+"));

        Store.User late = Backend.newDriver();
        // Paid 31 minutes ago, past the 30-minute window, so the app shows the parked screen and
        // the record falls back to "2".
        seed(late, "1", "3", 70 * 60, 31 * 60);
        StartActivity again = home(late);
        assertTrue(main(again) instanceof ParkedFragment);
        assertEquals("2", reservationOf(late).status_id);
    }

    /** A reservation at parking 1 entered seconds ago, as the app reads it. */
    private static ReservationDatamodel parkedFor(long seconds) throws Exception {
        JsonObject r = new JsonObject();
        // The enter time is formatted as yyyy-MM-dd HH:mm:ss in the default time zone, the given
        // seconds before now. The parking is the store's first parking object, and Gson maps both
        // into the app's model.
        r.addProperty("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000)));
        r.add("Parking", Backend.server().store.parkings.get(0));
        return new Gson().fromJson(r, ReservationDatamodel.class);
    }
}
