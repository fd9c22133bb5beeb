/*
 * Checks offline mode under Robolectric against rows written straight into the offline data
 * sources and the stub server's store. Amounts and the exit countdown come from
 * ReservationOfflineDataModel, fed times set relative to now with ago. The screen tests store a
 * user, the cached Duomo parking and a reservation, then build a fresh OfflineModeMainActivity and
 * check which fragment sits in its frame. The receiver test switches the shadowed
 * ConnectivityManager, sends the connectivity broadcast and checks which activity, if any, was
 * started. Within each test, a screen is built only after the rows it should reflect are written.
 */
package parkey.sma.com.parkey.offline;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.OfflineModeMainActivity;
import parkey.sma.com.parkey.database.datamodels.PricesOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.PriceOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.UserOfflineDataSource;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.Price;
import parkey.sma.com.parkey.datamodel.User;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.fragment.CloseOfflineReservationFragment;
import parkey.sma.com.parkey.fragment.OfflineExitFragment;
import parkey.sma.com.parkey.fragment.OfflineNoBeaconFragment;
import parkey.sma.com.parkey.fragment.OfflineParkedFragment;

import static parkey.sma.com.parkey.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under offline mode: the amount from the cached prices, the screen each stored status shows, the receiver. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager decides whether the app sees a network: a null active network
     * means offline, and a restored or wifi network means online again.
     */
    private final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    /** Caches Duomo and its prices as the map does when the parkings arrive. */
    private void cacheDuomo() throws Exception {
        // Takes the first parking of the stub server's store; once cached, the price test reads 26
        // rows back with getPricesWithId(1).
        JsonObject duomo = Backend.server().store.parkings.get(0);
        ParkingOfflineDataSource parkings = new ParkingOfflineDataSource(app);
        // Each data source here is opened before it is written or read.
        parkings.open();
        parkings.createParkingOffline(new Gson().fromJson(duomo, ParkingDatamodel.class));
        PriceOfflineDataSource prices = new PriceOfflineDataSource(app);
        prices.open();
        // Each element of the parking's "Price" array becomes its own cached price row.
        for (JsonElement price : duomo.getAsJsonArray("Price")) {
            prices.createPriceOffline(new Gson().fromJson(price, Price.class));
        }
    }

    /**
     * Formats the moment `millis` before now as "yyyy-MM-dd H:mm:ss", with no leading zero on the
     * hour; ago(3600000) is an hour ago and ago(0) is now.
     */
    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd H:mm:ss").format(new Date(System.currentTimeMillis() - millis));
    }

    /**
     * Sets the entry time that far back and asks the model for the amount; 2 days, 3 hours and 10
     * minutes give ((2*24+3)*60+10)*60000 = 184,200,000 ms.
     */
    private static float amountAfter(long days, long hours, long minutes, List<PricesOfflineDataModel> prices) {
        ReservationOfflineDataModel reservation = new ReservationOfflineDataModel();
        reservation.setEnter_time(ago(((days * 24 + hours) * 60 + minutes) * 60000));
        return reservation.getParkingAmountGained(prices);
    }

    @Test
    public void offlineAmountFollowsCachedPrices() throws Exception {
        cacheDuomo();
        PriceOfflineDataSource source = new PriceOfflineDataSource(app);
        source.open();
        List<PricesOfflineDataModel> prices = source.getPricesWithId(1);
        // The expected sums below read the cached rows as 3 per started hour, 30 a day and 150 a
        // week.
        assertEquals(26, prices.size());
        assertEquals(3f, amountAfter(0, 0, 20, prices), 0);             // the first hour as soon as one enters
        assertEquals(6f, amountAfter(0, 1, 30, prices), 0);             // a started hour counts whole
        // 3h10m counts as four started hours, which cost 12.
        assertEquals(2 * 30 + 12f, amountAfter(2, 3, 10, prices), 0);   // days at the day price, then the hours
        // 8 days split into one week and one day, and 1h30 counts as two hours.
        assertEquals(150 + 30 + 6f, amountAfter(8, 1, 30, prices), 0);  // a week, a day, two hours
    }

    /**
     * Builds one price row: the hour index it applies to and the amount as a string, as the model
     * reads it.
     */
    private static PricesOfflineDataModel price(int hour, String value) {
        PricesOfflineDataModel price = new PricesOfflineDataModel();
        price.setHour(hour);
        price.setValue(value);
        return price;
    }

    @Test
    public void offlineAmountWithoutDayPricesAndWithCents() {
        // Only hours 1 to 3 exist at first, so no day or week row is present for the first check.
        List<PricesOfflineDataModel> prices = new ArrayList<PricesOfflineDataModel>();
        prices.add(price(1, "3"));
        prices.add(price(2, "6"));
        prices.add(price(3, "9"));
        assertEquals(6f, amountAfter(0, 1, 30, prices), 0);             // hours need no day or week price
        // In these rows hour 25 holds the day price and hour 26 the week price, as the expected
        // sum shows; "30.5" checks that cents in a string value are kept.
        prices.add(price(25, "30.5"));
        prices.add(price(26, "150"));
        assertEquals(2 * 30.5f + 9, amountAfter(2, 2, 10, prices), 0);  // a day price with cents in full
    }

    @Test
    public void offlineExitWindowEndsAtZero() {
        ReservationOfflineDataModel paid = new ReservationOfflineDataModel();
        // Paid 12m30s ago, so 17:30 should remain of the exit window; the pattern also accepts
        // 17:29 because a second may pass between ago and the call.
        paid.setPayment_time(ago(12 * 60000 + 30000));
        String left = paid.getLefTimeToExit();
        assertTrue(left, left.matches("17:(29|30)") && !paid.nextPayStepReached);
        // Paid 31 minutes ago, past the window: the countdown stops at "0:0" and the flag for the
        // next pay step is raised.
        paid.setPayment_time(ago(31 * 60000));
        assertEquals("0:0", paid.getLefTimeToExit());
        assertTrue(paid.nextPayStepReached);
    }

    private Activity screen() {
        // Each call builds a new activity through its whole start-up, so the screen reflects
        // whatever is stored at that moment.
        OfflineModeMainActivity activity = Robolectric.buildActivity(OfflineModeMainActivity.class).setup().get();
        // Runs the posted work, such as the fragment transaction, before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Object shown(Activity activity) {
        // The fragment currently in the offline frame, or null if none was placed.
        return activity.getFragmentManager().findFragmentById(R.id.offline_mode_frame_layout);
    }


    @Test
    public void offlineScreenFollowsStoredState() throws Exception {
        // With no active network the app is offline, the state every screen in this test is built
        // under.
        shadowOf(network).setActiveNetworkInfo(null);
        // nobody logged in on this phone yet: offline parking is not offered
        assertEquals(app.getString(R.string.offline_not_allowed), text(screen(), R.id.offline_no_beacon_txt));

        User user = new User();
        user.setId("7");
        UserOfflineDataSource users = new UserOfflineDataSource(app);
        users.open();
        // With a user stored, the no-beacon screen switches from the refusal to the searching
        // message.
        users.createUserOffline(user, 1);
        assertEquals(app.getString(R.string.offline_no_beacon_searching), text(screen(), R.id.offline_no_beacon_txt));

        cacheDuomo();
        ReservationOfflineDataSource reservations = new ReservationOfflineDataSource(app);
        reservations.open();
        // Status 2, entered an hour ago, with exit time, payment time and total still null; the
        // later positions take the same values that the setters below fill in.
        ReservationOfflineDataModel reservation = new ReservationOfflineDataModel(1, 0, ago(3600000), 2, null, null, null);
        reservations.createReservationOffline(reservation);
        assertTrue(shown(screen()) instanceof OfflineParkedFragment);

        // Status 3 with a payment a minute ago and a total of 6.0 moves the screen to the exit
        // fragment.
        reservation.setReservation_status(3);
        reservation.setPayment_time(ago(60000));
        reservation.setTotal_value("6.0");
        reservations.open();
        reservations.updateReservationOffline(reservation);
        Activity exit = screen();
        assertTrue(shown(exit) instanceof OfflineExitFragment);
        // The stored "6.0" is shown without its decimal part, followed by the euro sign.
        assertEquals("6\u20ac", text(exit, R.id.offline_price_txt_exit));

        // Status 4 with an exit time of now leads to the closing fragment, which shows the same
        // total.
        reservation.setReservation_status(4);
        reservation.setExit_time(ago(0));
        reservations.open();
        reservations.updateReservationOffline(reservation);
        Activity closing = screen();
        assertTrue(shown(closing) instanceof CloseOfflineReservationFragment);
        assertEquals("6\u20ac", text(closing, R.id.close_offline_total));
    }

    @Test
    public void exitScreenRecreatedAfterItsReservationClosedShowsTheSearch() throws Exception {
        // Starts from the state that opens the exit screen: a stored user, the cached parking, and
        // a status 3 reservation that is already paid.
        shadowOf(network).setActiveNetworkInfo(null);
        User user = new User();
        user.setId("7");
        UserOfflineDataSource users = new UserOfflineDataSource(app);
        users.open();
        users.createUserOffline(user, 1);
        cacheDuomo();
        ReservationOfflineDataSource reservations = new ReservationOfflineDataSource(app);
        reservations.open();
        reservations.createReservationOffline(new ReservationOfflineDataModel(1, 0, ago(3600000), 3, null, ago(60000), "6.0"));
        Activity exit = screen();
        assertTrue(shown(exit) instanceof OfflineExitFragment);

        // closed meanwhile (as the receiver does once online), then the screen turns
        reservations.open();
        // Removes the reservation behind the screen that is already open.
        reservations.deleteAllReservations();
        // Reads the controller that built the activity from its shadow's private field, so
        // recreate runs the real lifecycle on that same instance.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(exit), "controller");
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the screen reads the store again, finds no reservation and falls back
        // to the search.
        assertTrue(shown(controller.get()) instanceof OfflineNoBeaconFragment);
    }

    private Intent broadcast() {
        // Sends the connectivity-change broadcast and runs the main looper so the receiver handles
        // it before this method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity the receiver started, or null; reading it also removes it from the shadow's
        // queue.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void receiverSyncsOnlyWhatTheServerTakes() throws Exception {
        // The stub server is obtained before the reservation is stored; the reservation's second
        // field, 999999, is one the server is then shown not to know.
        Backend.server();
        ReservationOfflineDataSource reservations = new ReservationOfflineDataSource(app);
        reservations.open();
        reservations.createReservationOffline(new ReservationOfflineDataModel(1, 999999, ago(3600000), 4, ago(0), ago(60000), "3.0"));
        // Keeps the default active network so that it can be restored further down to bring the
        // app back online.
        NetworkInfo mobile = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        assertNull(broadcast()); // the app is not in front: nothing to show

        // Brings MainActivity to the front; the starts from its own setup are then cleared, so
        // only the receiver's starts are checked.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        final boolean[] answered = {false};
        // The one-element array lets the lambda record that a request to closeReservationOffline
        // finished; |= keeps the flag set once it is true.
        ParkeyFacade.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] |= request.getUrl().contains("closeReservationOffline"));
        shadowOf(network).setActiveNetworkInfo(mobile);
        // Going online with a reservation still stored starts nothing at once: the close request
        // goes out first.
        assertNull(broadcast());
        Backend.waitFor(() -> answered[0]);
        // the server does not know the reservation: it stays for the next change, nothing moves
        assertNull(shadowOf(app).getNextStartedActivity());
        reservations.open();
        assertNotNull(reservations.getReservationOffline());

        // With nothing left to sync, the next change of connectivity goes straight to
        // MainActivity.
        reservations.deleteAllReservations();
        assertEquals(MainActivity.class.getName(), broadcast().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity()); // one receiver, one start

        // a phone with no mobile radio, on wifi, is online too
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // A connected wifi network as the active one, after the mobile entry was removed.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(MainActivity.class.getName(), broadcast().getComponent().getClassName());
    }
}
