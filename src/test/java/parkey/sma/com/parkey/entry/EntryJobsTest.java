/*
 * Drives whole user journeys through the app as the launcher starts it: entry through a gate or by
 * staffed request, the parked screen, card and credit payment, exit by gate or by staff, debt
 * payment, and server answers that arrive after the screen is gone. Each test makes its own driver
 * with Backend.newDriver, may seed a reservation into the shared server store, reaches
 * StartActivity through home(), then clicks views and waits with Backend.waitFor while the main
 * looper runs. GateDevice objects advertise their btcodes and record what the app writes to them,
 * and reservationOf checks the resulting status ids in the store.
 */
package parkey.sma.com.parkey.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.DebitActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.fragment.ExitFragment;
import parkey.sma.com.parkey.fragment.MapsFragment;
import parkey.sma.com.parkey.fragment.ParkedFragment;
import parkey.sma.com.parkey.fragment.PaymentFragment;
import parkey.sma.com.parkey.fragment.RequestExitDialog;
import stubdevices.GateDevice;
import stubserver.Store;

import static parkey.sma.com.parkey.Backend.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Entry through the gate, the parked screen, payment, exit and debt, from the home screen against
 * the server stand-in and the gate stand-in. Parking 1 (Duomo) has BLE gates, parking 2 is staffed.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
    /**
     * Entry and exit btcodes of the gated parking and of the staffed one; the tests pick the
     * device by these names.
     */
    static final String DUOMO_ENTRY = "4CE2F1000101", DUOMO_EXIT = "4CE2F1000102", STAFFED_ENTRY = "4CE2F1000201",
            STAFFED_EXIT = "4CE2F1000202";

    @Test
    public void automaticEntryOpensTheGateAndParks() throws Exception {
        // The gate exists before launch but advertises only once the home screen is up, so the
        // entry button appears in answer to the scan.
        GateDevice gate = new GateDevice(DUOMO_ENTRY);
        Store.User driver = Backend.newDriver();
        StartActivity start = home(driver);

        gate.advertise(-60);
        View enter = start.findViewById(R.id.entry_actionbtn_map);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();

        // The fragment in the main layout switches to the parked screen only after the whole entry
        // has completed.
        Backend.waitFor(() -> main(start) instanceof ParkedFragment);
        assertEquals(PixelFormat.OPAQUE, main(start).getView().getBackground().getOpacity()); // hides the map under it
        assertTrue(gate.opened());
        // Three single-byte writes, in this order.
        assertArrayEquals(new byte[][]{{1}, {0}, {1}}, gate.writes().toArray());
        Store.Reservation r = reservationOf(driver);
        // The store holds status "2" for parking 1, marked as a direct entry.
        assertEquals("2", r.status_id);
        assertEquals("1", r.parking_id);
        assertTrue(r.direct_entry);
    }

    @Test
    public void manualEntryRequestWaitsAndIsCancelled() throws Exception {
        long delay = Backend.server().store.gateDelayMillis;
        // A long gate delay keeps the staffed request pending for the whole test. The value is
        // store-wide, so it is put back in finally.
        Backend.server().store.gateDelayMillis = 600000;
        try {
            GateDevice beacon = new GateDevice(STAFFED_ENTRY);
            Store.User driver = Backend.newDriver();
            StartActivity start = home(driver);
            beacon.advertise(-60);
            assertEquals(View.VISIBLE, start.findViewById(R.id.entry_actionbtn_map).getVisibility());
            start.findViewById(R.id.entry_actionbtn_map).performClick();

            Backend.waitFor(() -> start.getFragmentManager().findFragmentByTag("requestEntryDialog") != null);
            // While the request waits, the store holds status "8" and the gate stays shut.
            assertEquals("8", reservationOf(driver).status_id);
            assertFalse(beacon.opened());

            DialogFragment waiting = (DialogFragment) start.getFragmentManager().findFragmentByTag("requestEntryDialog");
            View cancel = waiting.getDialog().findViewById(R.id.dialogWaitingManagerButton);
            withoutConnection(() -> { // the connection drops: the driver is told and can try again
                cancel.performClick();
                awaitConnectionAlert();
            });
            // A cancel lost to the dropped connection leaves the button usable and the status
            // unchanged. The second cancel then reaches the server, which sets "6" and closes the
            // dialog.
            assertTrue(cancel.isEnabled());
            assertEquals("8", reservationOf(driver).status_id);
            cancel.performClick();
            Backend.waitFor(() -> start.getFragmentManager().findFragmentByTag("requestEntryDialog") == null);
            assertEquals("6", reservationOf(driver).status_id);
        } finally {
            Backend.server().store.gateDelayMillis = delay;
        }
    }

    @Test
    public void parkedShowsTimeAmountNextFeeAndCalls() throws Exception {
        Store.User driver = Backend.newDriver();
        // 90 minutes and 10 seconds ago, so more than half of the second hour has passed by the
        // time the screen shows.
        seed(driver, "1", "2", 90 * 60 + 10, null);
        StartActivity start = home(driver);
        assertTrue(main(start) instanceof ParkedFragment);

        // entered 1 h 30 min before the app started: a second hour has begun, the next fee is due at 2 h
        Backend.waitFor(() -> text(start, R.id.next_time_price_parked).matches("00:\\d\\d:\\d\\d"));
        String duration = text(start, R.id.duration_parked), next = text(start, R.id.next_time_price_parked);
        // Days, hours and minutes: zero days, one hour.
        assertTrue(duration, duration.matches("0gg 1h \\d+ m"));
        int parked = Integer.parseInt(duration.split(" ")[2]), left = Integer.parseInt(next.substring(3, 5));
        // Minutes parked plus minutes left to the next fee make one hour; second rounding allows
        // 59. Example: 31 minutes parked and 00:28:xx left gives 59.
        assertTrue(duration + " + " + next, parked >= 30 && (parked + left == 59 || parked + left == 60));
        assertEquals("6€", text(start, R.id.price_parked)); // two started hours: price type 2

        start.findViewById(R.id.call_txt_parked).performClick();
        Intent call = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent dials the number the app uses for the parking.
        assertEquals("tel:+39 02 1111111", call.getDataString());
    }

    @Test
    public void refusedCardPaymentIsPaidOnCredit() throws Exception {
        Store.User driver = Backend.newDriver();
        // Wallet credit that the payment uses before the card.
        driver.extra_wallet = 2; // promotion credit
        seed(driver, "1", "2", 90 * 60, null);
        StartActivity start = home(driver);
        PaymentFragment payment = openPayment(start);
        // Ninety minutes costs 6, as on the parked screen; the 2 in the wallet leaves 4 to pay.
        assertEquals("4€", ((TextView) payment.getView().findViewById(R.id.pay_totalAmount)).getText().toString());
        View confirm = payment.getView().findViewById(R.id.pay_confirmPayment);
        assertTrue(confirm.getWidth() > start.getResources().getDisplayMetrics().widthPixels / 2); // a usable dialog width

        confirm.performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal offers to pay on credit with its positive button.
        assertEquals("CREDITO", refused.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Backend.waitFor(() -> main(start) instanceof ExitFragment);
        // After paying on credit the reservation is "3" and the exit screen shows.
        assertEquals("3", reservationOf(driver).status_id);
        // 6 euro owed, 2 paid by the promotion, 4 on credit
        assertEquals(-4f, driver.extra_wallet, 0.001);
        // The app's cached user shows the same balance as the store, so it was refreshed after
        // paying.
        assertEquals(-4f, ParkeyFacade.getInstance().getUserData().getUser().getExtra_wallet(), 0.001);
    }

    @Test
    public void exitThroughTheGate() throws Exception {
        GateDevice gate = new GateDevice(DUOMO_EXIT);
        Store.User driver = Backend.newDriver();
        // Entered 70 minutes ago and paid 5 minutes ago, so the app opens on the exit screen.
        seed(driver, "1", "3", 70 * 60, 5 * 60);
        StartActivity start = home(driver);
        assertTrue(main(start) instanceof ExitFragment);
        assertEquals(PixelFormat.OPAQUE, main(start).getView().getBackground().getOpacity());

        View exit = start.findViewById(R.id.action_btn_exit);
        assertEquals(View.INVISIBLE, exit.getVisibility()); // until the exit gate is in range
        gate.advertise(-60);
        // Advertising alone makes the button visible, with no looper run in between.
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();

        Backend.waitFor(() -> main(start) instanceof MapsFragment);
        assertTrue(gate.opened());
        // "5" in the store, and the app is back on the map.
        assertEquals("5", reservationOf(driver).status_id);
    }

    @Test
    public void exitByRequestToTheStaff() throws Exception {
        long delay = Backend.server().store.gateDelayMillis;
        Backend.server().store.gateDelayMillis = 600000;
        try {
            GateDevice beacon = new GateDevice(STAFFED_EXIT);
            Store.User driver = Backend.newDriver();
            seed(driver, "2", "3", 70 * 60, 5 * 60);
            StartActivity start = home(driver);
            beacon.advertise(-60);
            assertEquals(View.VISIBLE, start.findViewById(R.id.action_btn_exit).getVisibility());
            // At the staffed parking the exit button shows the staff-request label instead of
            // opening a gate.
            assertEquals(start.getString(R.string.withdraw_key), text(start, R.id.action_btn_exit));
            start.findViewById(R.id.action_btn_exit).performClick();

            Backend.waitFor(() -> start.getString(R.string.exit_request).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(start.getFragmentManager().findFragmentByTag("requestExitDialog") instanceof RequestExitDialog);
            // The request toast, the waiting dialog and status "9" all appear while the gate delay
            // holds the answer back.
            assertEquals("9", reservationOf(driver).status_id);
        } finally {
            Backend.server().store.gateDelayMillis = delay;
        }
    }

    @Test
    public void answersArrivingAfterTheScreenIsLeftAreDropped() throws Exception {
        // A one-element array, so the listener lambda can append the URL of each finished request
        // in turn.
        final String[] answered = {""};
        Store.User driver = Backend.newDriver();
        seed(driver, "1", "3", 70 * 60, 5 * 60);
        StartActivity start = home(driver);
        ParkeyFacade.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] += request.getUrl());
        // The server's monitor is held across the request and leave(), so the request goes out
        // from a live screen and its answer arrives only after the activity is destroyed.
        synchronized (Backend.server()) { // the server answers once the driver has left the screen
            ((ExitFragment) main(start)).exitFromParking(); // as after the exit gate opened
            leave(start);
        }
        // Both URLs must appear, the exit before the login refresh.
        Backend.waitFor(() -> answered[0].matches(".*exited.*loginMobile.*")); // the exit, then the refresh
        // The store records the exit even though no screen was left to take the answer.
        assertEquals("5", reservationOf(driver).status_id);

        GateDevice beacon = new GateDevice(STAFFED_EXIT);
        Store.User staffed = Backend.newDriver();
        seed(staffed, "2", "3", 70 * 60, 5 * 60);
        StartActivity again = home(staffed);
        beacon.advertise(-60);
        synchronized (Backend.server()) {
            again.findViewById(R.id.action_btn_exit).performClick();
            // Running the looper sends the request and shows the dialog before the screen is left.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(again.getFragmentManager().findFragmentByTag("requestExitDialog") instanceof RequestExitDialog);
            leave(again);
        }
        Backend.waitFor(() -> answered[0].contains("requestExit"));
        assertEquals("9", reservationOf(staffed).status_id);

        // the entry request withdrawn, refused as the attendant lets the car in, after the driver left
        long delay = Backend.server().store.gateDelayMillis;
        Backend.server().store.gateDelayMillis = 600000;
        try {
            GateDevice entry = new GateDevice(STAFFED_ENTRY);
            Store.User waiting = Backend.newDriver();
            StartActivity third = home(waiting);
            entry.advertise(-60);
            third.findViewById(R.id.entry_actionbtn_map).performClick();
            Backend.waitFor(() -> third.getFragmentManager().findFragmentByTag("requestEntryDialog") != null);
            DialogFragment dialog = (DialogFragment) third.getFragmentManager().findFragmentByTag("requestEntryDialog");
            synchronized (Backend.server()) {
                dialog.getDialog().findViewById(R.id.dialogWaitingManagerButton).performClick();
                // While the cancel is held back, the store moves the reservation to entered, so
                // the cancel that arrives after the screen is gone finds it already in.
                reservationOf(waiting).status_id = "2";
                leave(third);
            }
            Backend.waitFor(() -> answered[0].contains("cancel.json"));
            // The late cancel leaves the entered status as it was.
            assertEquals("2", reservationOf(waiting).status_id);
        } finally {
            Backend.server().store.gateDelayMillis = delay;
        }
    }

    @Test
    public void debtPaymentWithTheCardIsRefused() throws Exception {
        Store.User driver = Backend.newDriver();
        // A negative wallet is a debt. The seeded reservation is closed: status "4", with its exit
        // time equal to its payment time.
        driver.extra_wallet = -4.5f;
        Store.Reservation r = seed(driver, "1", "4", 120 * 60, 60 * 60);
        r.exit_time = r.payment_time;
        StartActivity start = home(driver);

        start.findViewById(R.id.user_profile_drawer).performClick();
        Activity profile = follow(start, UserProfileMainActivity.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.debit_btn_user_profile_main).getVisibility());
        profile.findViewById(R.id.debit_btn_user_profile_main).performClick();
        Activity debit = follow(profile, DebitActivity.class);
        // The debt shown as a positive amount with a comma separator.
        assertEquals("4,5€", ((TextView) debit.findViewById(R.id.debit_totalAmount)).getText().toString());

        debit.findViewById(R.id.debit_confirmPayment).performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(debit.getString(R.string.credit_paid_error), shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> shadowOf(debit).peekNextStartedActivity() != null);
        assertEquals(UserProfileMainActivity.class.getName(), shadowOf(debit).getNextStartedActivity().getComponent().getClassName());
        // After the refusal the app returns to the profile, and the store's wallet and status are
        // unchanged.
        assertEquals(-4.5f, driver.extra_wallet, 0.001);
        assertEquals("4", r.status_id);
    }

    @Test
    public void debtPaymentLostOnTheWayCanBeTriedAgain() throws Exception {
        Store.User driver = Backend.newDriver();
        driver.extra_wallet = -4.5f;
        Store.Reservation r = seed(driver, "1", "4", 120 * 60, 60 * 60);
        r.exit_time = r.payment_time;
        StartActivity start = home(driver);
        start.findViewById(R.id.user_profile_drawer).performClick();
        Activity profile = follow(start, UserProfileMainActivity.class);
        profile.findViewById(R.id.debit_btn_user_profile_main).performClick();
        Activity debit = follow(profile, DebitActivity.class);
        View pay = debit.findViewById(R.id.debit_confirmPayment);

        // With the network down the payment fails with a toast, and finally restores the network
        // even if the wait times out.
        Backend.network(false);
        try {
            pay.performClick();
            Backend.waitFor(() -> debit.getString(R.string.reservations_edit_alert).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Backend.network(true);
        }
        // The button is usable again, and the retry reaches the server and gets the same refusal
        // as the card test above.
        assertTrue(pay.isEnabled());
        pay.performClick();
        Backend.waitFor(() -> debit.getString(R.string.credit_paid_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    // ---- shared by the entry tests ----

    /** The app started with the driver's credentials, on the home screen (the map with its parkings loaded). */
    static StartActivity home(Store.User driver) throws Exception {
        // The cast fails if launch ends on any other activity.
        StartActivity start = (StartActivity) Backend.launch(driver.username, Backend.PASSWORD);
        // Waits until either a screen other than the map is shown or the parkings have loaded, so
        // later steps do not race the map's first request.
        Backend.waitFor(() -> !(main(start) instanceof MapsFragment) || ParkeyFacade.getInstance().parkings != null);
        return start;
    }

    static Fragment main(StartActivity start) {
        // The fragment currently in the main container, the one the tests switch on.
        return start.getFragmentManager().findFragmentById(R.id.mainLayout);
    }


    /** A reservation of the driver at parking, entered and (when paidAgo is not null) paid so many seconds ago. */
    static Store.Reservation seed(Store.User driver, String parking, String status, int enteredAgo, Integer paidAgo) throws Exception {
        // Timestamps use the server's layout in the default zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        Store.Reservation r = new Store.Reservation();
        // The reservation id is derived from the driver id, one per driver. It shares the driver's
        // id with the car newDriver created.
        r.id = driver.id + "0";
        r.user_id = driver.id;
        r.car_id = driver.id;
        r.parking_id = parking;
        r.status_id = status;
        r.direct_entry = true;
        // The timestamp and the entry time are the same moment. Example: enteredAgo 5400 puts both
        // 90 minutes before now.
        r.timestamp = r.enter_time = f.format(new Date(now - enteredAgo * 1000L));
        if (paidAgo != null) {
            r.payment_time = f.format(new Date(now - paidAgo * 1000L));
            // A paid reservation carries a value of 6.
            r.value = 6;
        }
        Backend.server().store.reservations.add(r);
        return r;
    }

    /**
     * Fails if the driver has more than one reservation; gives null if there is none.
     */
    static Store.Reservation reservationOf(Store.User driver) throws Exception {
        Store.Reservation found = null;
        for (Store.Reservation r : Backend.server().store.reservations) {
            if (r.user_id.equals(driver.id)) {
                assertNull("one reservation", found);
                found = r;
            }
        }
        return found;
    }

    static PaymentFragment openPayment(StartActivity start) throws Exception {
        assertTrue(main(start) instanceof ParkedFragment);
        // Only reachable from the parked screen, which the assertion above checks.
        start.findViewById(R.id.action_btn_parked).performClick();
        Backend.waitFor(() -> payment(start) != null);
        return payment(start);
    }

    private static PaymentFragment payment(StartActivity start) {
        for (Fragment f : start.getFragmentManager().getFragments()) {
            // A PaymentFragment with no view is skipped, so only a shown one is returned.
            if (f instanceof PaymentFragment && f.getView() != null) return (PaymentFragment) f;
        }
        return null;
    }

    /** The driver leaves the screen: the activity is paused, stopped and destroyed. */
    static void leave(Activity activity) {
        // Runs the lifecycle through the activity's own controller, as a user leaving the screen
        // would.
        controller(activity).pause().stop().destroy();
    }

    static ActivityController<?> controller(Activity activity) {
        // Reads a private field of the Robolectric shadow by reflection; this relies on that
        // field's name.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /**
     * Like Runnable, but run may throw checked exceptions.
     */
    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the server out of reach. */
    static void withoutConnection(Steps steps) throws Exception {
        // The finally restores the network even when the steps fail, so later tests are
        // unaffected.
        Backend.network(false);
        try {
            steps.run();
        } finally {
            Backend.network(true);
        }
    }

    static void awaitConnectionAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The latest alert must exist and carry the connection error message. An earlier alert
        // with another message keeps the wait going.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.connection_error_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** Starts the activity that from started last, as Android would. */
    static Activity follow(Activity from, Class<? extends Activity> expected) {
        // Consumes the started intent, checks its target class, then builds that activity from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
