/*
 * Robolectric tests of offline parking: a driver logs in online so the app caches parkings and
 * prices in local databases, then the shadow connectivity is switched off and the app goes to
 * OfflineModeMainActivity. GateDevice objects advertise at a signal strength and record whether
 * they were opened. The helpers build on each other (online, offline, atEntry, enter, paid), and
 * each returns the activity the next step acts on. follow repeats Android's order when the app
 * starts a new activity. The tests read the phone's stored reservation with stored() and the
 * server's copy with reservation(id). The per-test fields entry, exit, driver and mobile are
 * shared by the helpers.
 */
package parkey.sma.com.parkey.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.OfflineModeMainActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.PriceOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.fragment.CloseOfflineReservationFragment;
import parkey.sma.com.parkey.fragment.OfflineBeaconInRangeFragment;
import parkey.sma.com.parkey.fragment.OfflineExitFragment;
import parkey.sma.com.parkey.fragment.OfflineNoBeaconFragment;
import parkey.sma.com.parkey.fragment.OfflineParkedFragment;
import stubdevices.GateDevice;
import stubserver.PaymentGateway;
import stubserver.Store;

import static parkey.sma.com.parkey.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline mode as a user meets it: parkings cached online, then the connection drops. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GateDevice entry;
    private GateDevice exit;
    private NetworkInfo mobile;
    private Store.User driver;

    @Before
    public void gatesOfDuomo() throws Exception {
        // New gates for each test, so whether one was opened never carries over from an earlier
        // test.
        entry = new GateDevice("4CE2F1000101");
        exit = new GateDevice("4CE2F1000102");
    }

    /** Logs a fresh driver in and waits until the map has cached the parkings for offline use. */
    private Activity online() throws Exception {
        // The driver is kept in a field; paid, the card lookup and the password changes all use
        // it.
        driver = Backend.newDriver();
        Activity start = Backend.launch(driver.username, Backend.PASSWORD);
        assertTrue(start instanceof StartActivity);
        final ParkingOfflineDataSource parkings = new ParkingOfflineDataSource(app);
        final PriceOfflineDataSource prices = new PriceOfflineDataSource(app);
        parkings.open();
        prices.open();
        // Caching is finished when both parkings and 26 prices for each of them (2 * 26) are
        // stored; 26 is also the number of rate rows the entry screen shows.
        Backend.waitFor(() -> parkings.getAllParkings().size() == 2 && prices.getAllPrices().size() == 2 * 26);
        return start;
    }

    /** Switches the network and delivers the broadcast. */
    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved on the first call, while still connected, so switching back
        // on restores that same NetworkInfo.
        if (mobile == null) {
            mobile = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? mobile : null);
        // The connectivity broadcast is what lets the app's receivers notice the change; setting
        // the shadow alone is not enough.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Switches the network; returns the activity the app starts at once. */
    private Intent connection(boolean on) {
        network(on);
        // Idling runs the main-thread work the broadcast queued, including any activity the
        // receiver starts.
        shadowOf(Looper.getMainLooper()).idle();
        // This removes the started intent from the queue; it is null if the app started nothing.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next;
    }

    /** Brings the started activity to the front as Android does: the old one pauses, the new one resumes, the old one stops. */
    private <T extends Activity> T follow(Activity current, Intent next, Class<T> type) {
        // Fails early if the app started a different activity than the caller expects.
        assertEquals(type.getName(), next.getComponent().getClassName());
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(current);
        // setup() creates, starts and resumes the new activity between the old one's pause and
        // stop.
        T shown = Robolectric.buildActivity(type, next).setup().get();
        instrumentation.callActivityOnStop(current);
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }


    /**
     * Returns the single reservation stored on the phone, or null once it has been cleared, as the
     * tests after an exit check.
     */
    private ReservationOfflineDataModel stored() throws Exception {
        ReservationOfflineDataSource reservations = new ReservationOfflineDataSource(app);
        reservations.open();
        return reservations.getReservationOffline();
    }

    private OfflineModeMainActivity offline() throws Exception {
        // Goes online and caches first, then drops the connection and follows the app into offline
        // mode.
        Activity start = online();
        return follow(start, connection(false), OfflineModeMainActivity.class);
    }

    @Test
    public void connectionLostShowsOfflineSearch() throws Exception {
        OfflineModeMainActivity activity = offline();
        assertEquals(app.getString(R.string.offline_no_beacon_searching), text(activity, R.id.offline_no_beacon_txt));
    }

    /** The driver reaches the entry of Duomo: its gate is heard. */
    private OfflineModeMainActivity atEntry() throws Exception {
        OfflineModeMainActivity activity = offline();
        // The entry gate advertises at a signal of -60; idling delivers it to the screen.
        entry.advertise(-60);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps enter and waits for the screen that follows the gate's answer. */
    private static OfflineModeMainActivity enter(final OfflineModeMainActivity activity, final Class<? extends Fragment> next) throws Exception {
        // Waits for the given fragment class, so a test can expect either the parked screen or the
        // no-beacon screen.
        activity.findViewById(R.id.offline_enter_btn).performClick();
        Backend.waitFor(() -> next.isInstance(shown(activity)));
        return activity;
    }

    private static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.offline_mode_frame_layout);
    }

    @Test
    public void entryBeaconOpensGateAndParks() throws Exception {
        final OfflineModeMainActivity activity = atEntry();
        assertTrue(shown(activity) instanceof OfflineBeaconInRangeFragment);
        assertEquals("Parcheggio Duomo", text(activity, R.id.offline_parking_name));
        // One row for each of the 26 cached prices of this parking.
        assertEquals(26, ((LinearLayout) activity.findViewById(R.id.offline_rates)).getChildCount());

        enter(activity, OfflineParkedFragment.class);
        assertTrue(entry.opened());
        ReservationOfflineDataModel parked = stored();
        // Status 2 and parking 1 after entering; paying moves it to 3 and an offline exit to 4.
        assertEquals(2, parked.getReservation_status());
        assertEquals(1, parked.getParking_id());
        // The price is filled in after the screen appears, so it is awaited.
        Backend.waitFor(() -> text(activity, R.id.offline_price_parked).equals("3\u20ac"));
        assertEquals("0gg 0h 0 m", text(activity, R.id.offline_duration_parked));

        // finishing needs the connection: the alert shows over a screen left uncovered
        activity.findViewById(R.id.offline_action_btn_parked).performClick();
        assertEquals(app.getString(R.string.offline_error_net_needed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The progress holder is hidden so the alert is not shown behind a spinner.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.offline_parked_progressBarHolder).getVisibility());
    }

    /** Back online, the driver finishes and pays; the card is refused and the credit is taken. Returns the exit screen. */
    private OfflineModeMainActivity paid(OfflineModeMainActivity parked) throws Exception {
        // a stay lasts beyond the second the stored times keep: paid in the entry's second, the
        // stay reads as none (getTimeOfParking) and the exit window closes at once
        final long entered = new SimpleDateFormat("yyyy-MM-dd H:mm:ss").parse(stored().getEnter_time()).getTime();
        // Waits until at least one second has passed since the stored entry time, because of the
        // second-level precision described above.
        Backend.waitFor(() -> System.currentTimeMillis() >= entered + 1000);
        // Reconnecting restarts OfflineModeMainActivity, which is followed to the front before
        // finishing.
        final OfflineModeMainActivity activity = follow(parked, connection(true), OfflineModeMainActivity.class);
        activity.findViewById(R.id.offline_action_btn_parked).performClick();
        // Other dialogs can appear first, so it waits for the one with a confirm-payment button.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.offline_pay_confirmPayment) != null);
        Dialog payment = ShadowDialog.getLatestDialog();
        assertEquals("3\u20ac", ((TextView) payment.findViewById(R.id.offline_pay_parkingCost)).getText().toString());
        // The confirm button must be wider than half the screen.
        assertTrue(payment.findViewById(R.id.offline_pay_confirmPayment).getWidth() > app.getResources().getDisplayMetrics().widthPixels / 2);
        payment.findViewById(R.id.offline_pay_confirmPayment).performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.credit_main_text).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // After the card is refused, the positive button of the credit alert takes the amount from
        // credit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // CREDITO
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return follow(activity, shadowOf(activity).getNextStartedActivity(), OfflineModeMainActivity.class);
    }

    @Test
    public void paidExitClosesOnServer() throws Exception {
        // After paying, the stored reservation has status 3, total "3.0", and the exit screen is
        // shown.
        final OfflineModeMainActivity activity = paid(enter(atEntry(), OfflineParkedFragment.class));
        ReservationOfflineDataModel paid = stored();
        assertEquals(3, paid.getReservation_status());
        assertEquals("3.0", paid.getTotal_value());
        assertTrue(shown(activity) instanceof OfflineExitFragment);

        exit.advertise(-60);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.offline_action_btn_exit).performClick();
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Leaving through the exit gate goes back to StartActivity, opens the gate and clears the
        // stored reservation.
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(exit.opened());
        assertNull(stored());
        Store.Reservation closed = reservation(paid.getReservation_id());
        assertNotNull(closed.exit_time);
        assertEquals("4", closed.status_id); // closed, the credit still owed
    }

    @Test
    public void exitBeaconIsHeardWhenThePaidScreenComesBack() throws Exception {
        OfflineModeMainActivity activity = paid(enter(atEntry(), OfflineParkedFragment.class));
        Instrumentation instrumentation = new Instrumentation();
        // Pausing and resuming makes the paid screen come back to the front; the exit beacon heard
        // afterwards must still show the exit button.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);

        exit.advertise(-60);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offline_action_btn_exit).getVisibility());
    }

    @Test
    public void paymentThatCannotGoOnStaysUsableAndAChargeIsKeptWhenTheRefreshFails() throws Exception {
        // The connection comes back while the parked screen is shown; the test follows the
        // restarted activity and stays on the parked screen.
        OfflineModeMainActivity activity = follow(enter(atEntry(), OfflineParkedFragment.class), connection(true), OfflineModeMainActivity.class);
        Store.Card card = null;
        // Finds the driver's card in the server's store; the last match wins if there are several.
        for (Store.Card c : Backend.server().store.cards) if (c.user_id.equals(driver.id)) card = c;
        card.cvv = null; // a card the server keeps without its CVV
        Dialog payment = openPayment(activity);
        payment.findViewById(R.id.offline_pay_confirmPayment).performClick();
        // A payment that cannot go on leaves the dialog as it was before the tap, with confirm
        // enabled and no spinner.
        assertUsable(payment);

        payment.cancel();
        card.cvv = "123";
        driver.extra_wallet = -1; // a debt meanwhile: the server will not open the reservation
        payment = openPayment(activity);
        payment.findViewById(R.id.offline_pay_confirmPayment).performClick();
        // The debt makes the server refuse, and the app reports a connection error while the
        // dialog stays usable.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.connection_error_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertUsable(payment);

        // paid on the second try; the password changed on another phone meanwhile, so the refresh fails
        driver.extra_wallet = 0;
        // The gateway is swapped for one that accepts the charge and changes the password, so the
        // refresh login after it fails; the finally block restores the original.
        PaymentGateway decline = Backend.server().gateway;
        Backend.server().gateway = (token, cvv, amount, reference) -> {
            driver.password = "changed";
            return true;
        };
        try {
            payment.findViewById(R.id.offline_pay_confirmPayment).performClick();
            Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            Backend.server().gateway = decline;
        }
        // A failed refresh still moves on to the paid screen, and the stored reservation is saved
        // with status 3.
        assertEquals(OfflineModeMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, stored().getReservation_status());
    }

    @Test
    public void paymentAnsweredAfterTheScreenIsLeftIsStillSavedAsPaid() throws Exception {
        // Finished request URLs are appended here in order, so a regex can check the order of
        // calls.
        final String[] answered = {""};
        OfflineModeMainActivity activity = follow(enter(atEntry(), OfflineParkedFragment.class), connection(true), OfflineModeMainActivity.class);
        Dialog payment = openPayment(activity);
        ParkeyFacade.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] += request.getUrl());
        PaymentGateway decline = Backend.server().gateway;
        Backend.server().gateway = (token, cvv, amount, reference) -> true;
        try {
            // The confirm tap and leaving the screen happen while the server is held, so its
            // answer comes only after the activity is destroyed.
            synchronized (Backend.server()) { // the server answers once the driver has left the screen
                payment.findViewById(R.id.offline_pay_confirmPayment).performClick();
                leave(activity);
            }
            // The regex needs the charge URL before the refresh login.
            Backend.waitFor(() -> answered[0].matches(".*do_pay_token_new.*loginMobile.*")); // the charge, then the refresh
        } finally {
            Backend.server().gateway = decline;
        }
        // Even though the screen was destroyed, the late answer still saved the reservation as
        // paid.
        assertEquals(3, stored().getReservation_status());
    }

    /** Taps finish on the parked screen and returns the payment dialog that opens. */
    private static Dialog openPayment(OfflineModeMainActivity activity) throws Exception {
        // Clearing the recorded dialogs means the wait below can only match the newly opened
        // payment dialog.
        ShadowDialog.reset();
        activity.findViewById(R.id.offline_action_btn_parked).performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.offline_pay_confirmPayment) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The payment dialog as before the tap: confirm enabled, no progress, cancellable. */
    private static void assertUsable(Dialog payment) {
        assertTrue(payment.findViewById(R.id.offline_pay_confirmPayment).isEnabled());
        assertEquals(View.INVISIBLE, payment.findViewById(R.id.offline_progressBarHolder).getVisibility());
        assertTrue(shadowOf(payment).isCancelable());
    }

    @Test
    public void exitScreenAnswersArrivingAfterItIsLeftAreDropped() throws Exception {
        final String[] answered = {""};
        ParkeyFacade.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] += request.getUrl());
        OfflineModeMainActivity activity = paid(enter(atEntry(), OfflineParkedFragment.class));
        // the credit's refresh, then the exit screen's own login
        Backend.waitFor(() -> answered[0].matches(".*makeOverdraft.*loginMobile.*loginMobile.*"));
        int id = stored().getReservation_id();
        // Cleared so the next regex sees only the URLs sent after this point.
        answered[0] = "";
        synchronized (Backend.server()) { // the server answers once the driver has left the screen
            ((OfflineExitFragment) shown(activity)).exitFromParking(); // as after the exit gate opened
            leave(activity);
        }
        Backend.waitFor(() -> answered[0].matches(".*closeReservationOffline.*loginMobile.*")); // the exit, then the refresh
        // The late close answer still clears the phone's reservation, and the server records an
        // exit time.
        assertNull(stored());
        assertNotNull(reservation(id).exit_time);

        // the screen shown again with a paid reservation kept; its login, refused as the password
        // changed on another phone, answers after the screen is left
        ReservationOfflineDataSource reservations = new ReservationOfflineDataSource(app);
        reservations.open();
        // A paid reservation (status 3, parking 1) is rebuilt from the server's times so a new
        // activity opens on the exit screen.
        reservations.createReservationOffline(new ReservationOfflineDataModel(1, id, reservation(id).enter_time, 3, null, reservation(id).payment_time, "3.0"));
        answered[0] = "";
        synchronized (Backend.server()) {
            OfflineModeMainActivity again = Robolectric.buildActivity(OfflineModeMainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(again) instanceof OfflineExitFragment);
            leave(again);
            // The password changes before the server is released, so the new screen's login is
            // refused.
            driver.password = "changed";
        }
        // The wait ends once the refused login's answer has been delivered after the screen is
        // gone.
        Backend.waitFor(() -> answered[0].contains("loginMobile"));
    }

    /** The driver leaves the screen: the activity is paused, stopped and destroyed. */
    private static void leave(Activity activity) {
        // The shadow's private controller field is the ActivityController that built the activity,
        // read by reflection so the lifecycle can be driven to its end.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop().destroy();
    }

    @Test
    public void exitWithoutConnectionSyncsOnReconnect() throws Exception {
        OfflineModeMainActivity paid = paid(enter(atEntry(), OfflineParkedFragment.class));
        // From the paid screen the connection drops, and the app restarts into offline mode before
        // the exit gate is heard.
        final OfflineModeMainActivity activity = follow(paid, connection(false), OfflineModeMainActivity.class);
        exit.advertise(-60);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.offline_action_btn_exit).performClick();
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ReservationOfflineDataModel exited = stored();
        // Exiting offline stores status 4 and opens the closing screen, while the server still has
        // no exit time.
        assertEquals(4, exited.getReservation_status());
        OfflineModeMainActivity closing = follow(activity, shadowOf(activity).getNextStartedActivity(), OfflineModeMainActivity.class);
        assertTrue(shown(closing) instanceof CloseOfflineReservationFragment);
        assertEquals("Parcheggio Duomo", text(closing, R.id.close_offline_parking_name));
        Store.Reservation onServer = reservation(exited.getReservation_id());
        assertNull(onServer.exit_time);

        // The broadcast is not idled here; the test waits for the app-level started activity that
        // follows the sync.
        network(true); // the receiver sends the exit, then goes back to the start
        Backend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(stored());
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
        // The times are compared after parsing, so the two sides need not format them the same
        // way.
        assertEquals(time.parse(exited.getExit_time()), time.parse(onServer.exit_time));
    }

    @Test
    public void failedGateConnectionDropsTheReservation() throws Exception {
        // The entry gate fails its next connection, so entering shows the no-beacon screen, the
        // gate stays closed and no reservation is stored.
        entry.failNextConnection();
        enter(atEntry(), OfflineNoBeaconFragment.class);
        assertFalse(entry.opened());
        assertNull(stored());
    }

    /**
     * Finds a server reservation by comparing its string id with the number; returns null if none
     * matches.
     */
    private static Store.Reservation reservation(int id) throws Exception {
        for (Store.Reservation r : Backend.server().store.reservations) {
            if (r.id.equals(String.valueOf(id))) return r;
        }
        return null;
    }
}
