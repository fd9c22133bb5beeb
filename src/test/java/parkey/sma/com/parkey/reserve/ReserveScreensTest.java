/*
 * Drives the new-reservation, modify and navigation screens under Robolectric against the stub
 * server's store. The tests change the store directly to make the server refuse or to make the
 * refresh afterwards fail. Each test makes a new driver through Backend and taps through the
 * screens. After each tap that starts a request, the test waits off the main looper, with
 * Backend.waitFor or onServer, until the progress dialog closes or the store shows the change. The
 * helpers day, shown and refusal read dates, texts and refusal dialogs, and save is the
 * tap-and-wait step the modify test reuses.
 */
package parkey.sma.com.parkey.reserve;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.ReservationActiveActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.fragment.NavigationFragment;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static parkey.sma.com.parkey.reserve.ReserveJobsTest.*;

/** What the reservation screens refuse, and what they do when the server refuses or cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class ReserveScreensTest {

    /**
     * Shifts now by whole days and keeps the current time of day, so day(-1) is yesterday at this
     * time and day(1) is tomorrow at this time.
     */
    static Calendar day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return day;
    }

    /**
     * Casts the found view to TextView, so an id that names another kind of view throws
     * ClassCastException.
     */
    static String shown(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /**
     * Compares by identity with the picker passed in: null means no newer alert dialog appeared,
     * so the pick was accepted; otherwise it returns the newer dialog's title for comparison with
     * the refusal text.
     */
    static String refusal(AlertDialog picker) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == picker ? null : shadowOf(latest).getTitle().toString();
    }

    /**
     * A date before today and a time 20 minutes short of the offered one are both refused and
     * leave the fields as they were. A clashing reservation makes the server refuse, with no alarm
     * scheduled. Once that reservation is dropped, the second car is booked even though the
     * refresh afterwards fails.
     */
    @Test
    public void reserveRefusesPastDaysAndTimesUnderHalfAnHourAheadAndTellsOfAServerRefusal() throws Exception {
        Store.User driver = Backend.newDriver();
        Store.Car second = new Store.Car();
        // The second car's id and plate are built from the driver's id, so each new driver gets
        // its own.
        second.id = "7" + driver.id;
        second.user_id = driver.id;
        second.number = "GH" + driver.id + "JK";
        Backend.server().store.cars.add(second);
        StartActivity start = (StartActivity) Backend.launch(driver.username, Backend.PASSWORD);
        tapParking(start, "Parcheggio Duomo");
        start.findViewById(R.id.reservation_actionbtn_map).performClick();
        idle();
        // Read before the bad picks so the test can check afterwards that both fields are
        // unchanged.
        String date = shown(start, R.id.dateValue_txt_reserve), time = shown(start, R.id.timeValue_txt_reserve);
        String refused = start.getString(R.string.check_time_of_booking);

        assertEquals(refused, refusal(pickDate(start, R.id.date_layout_reserve, day(-1))));
        assertEquals(date, shown(start, R.id.dateValue_txt_reserve));
        // 20 minutes before the time offered (half an hour ahead), or the offered day's midnight
        Calendar offered = day(0);
        offered.add(Calendar.MINUTE, 30);
        // Example: at 14:10 the offered time is 14:40, which is 880 minutes, minus 20 gives 860
        // (14:20). At 23:45 it is 00:15 the next day, 15 - 20 = -5, and max clamps that to 0,
        // midnight.
        int minutes = Math.max(offered.get(Calendar.HOUR_OF_DAY) * 60 + offered.get(Calendar.MINUTE) - 20, 0);
        // Division and remainder split the minutes back into hour and minute, so 860 becomes 14
        // and 20.
        assertEquals(refused, refusal(pickTime(start, R.id.time_layout_reserve, minutes / 60, minutes % 60)));
        assertEquals(time, shown(start, R.id.timeValue_txt_reserve));

        // meanwhile reserved from another phone: the server refuses
        Store.Reservation other = reserve(driver, System.currentTimeMillis() + 120 * MINUTE);
        start.findViewById(R.id.toolbar_right_btn_reserve).performClick();
        // Taken right after the click, so this is the progress dialog the click opened; once it
        // closes, the server's answer has been handled.
        Dialog progress = ShadowDialog.getLatestDialog();
        Backend.waitFor(() -> !progress.isShowing());
        assertEquals(start.getString(R.string.connection_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused reservation must leave no alarm scheduled.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        // the other reservation cancelled, the driver takes the other car; the refresh after the
        // reservation fails (the password changed on another phone): the screen is left usable
        other.status_id = "6";
        ((Spinner) start.findViewById(R.id.carValue_spiner_reserve)).setSelection(1);
        start.findViewById(R.id.toolbar_right_btn_reserve).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // onServer returns before the app reads the answer, so the password changes after the
        // server stored the reservation but before the refresh that follows it, and only that
        // refresh fails.
        Store.Reservation made = onServer(() -> {
            for (Store.Reservation r : Backend.server().store.reservations)
                if (r.user_id.equals(driver.id) && r.status_id.equals("1")) return r;
            return null;
        });
        driver.password = "changed";
        Backend.waitFor(() -> !again.isShowing());
        // The stored reservation must name the car chosen at spinner position 1, not the driver's
        // first car.
        assertEquals(second.id, made.car_id);
    }

    /**
     * A past date is dropped. A save refused by the server (modifications at 3) or made offline
     * keeps the stored time. A cancel refused for a reservation with status 2 leaves that status.
     * A save whose refresh fails still shows res_ok_app_update_no.
     */
    @Test
    public void modifyKeepsTheReservationWhenRefusedOrOfflineAndCancelTellsOfARefusal() throws Exception {
        Store.User driver = Backend.newDriver();
        Calendar tomorrow = day(1);
        // Tomorrow at 10:00, so the reservation lies ahead whatever time the test runs.
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        Store.Reservation reservation = reserve(driver, tomorrow.getTimeInMillis());
        String time = reservation.reservation_time;
        Activity active = openModify(driver);

        // a past day is dropped
        pickDate(active, R.id.date_layout_reserve_modify, day(-1));
        // The first ten characters of the stored time must still be what the date field shows
        // after the past day is dropped.
        assertEquals(time.substring(0, 10), shown(active, R.id.dateValue_txt_reserve_modify));
        // A new time that the failing saves below try to send.
        pickTime(active, R.id.time_layout_reserve_modify, 11, 30);

        // no modifications left, then no connection: the reservation stays as it was
        reservation.modifications = "3";
        save(active, R.id.toolbar_right_btn_reserve_modify);
        assertEquals(active.getString(R.string.reservation_error), ShadowToast.getTextOfLatestToast());
        // Reset to 0 so that only the lost network can make the next save fail.
        reservation.modifications = "0";
        Backend.network(false);
        try {
            // Cleared so the toast checked next must come from this save and not from the earlier
            // one with the same text.
            ShadowToast.reset();
            save(active, R.id.toolbar_right_btn_reserve_modify);
            assertEquals(active.getString(R.string.reservation_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Inside finally, so a failed assertion does not leave the network off for the rest of
            // the run.
            Backend.network(true);
        }
        // Neither failed save changed the stored time.
        assertEquals(time, reservation.reservation_time);

        // parked meanwhile: the server refuses the cancellation
        reservation.status_id = "2";
        save(active, R.id.reservationCancel_btn_reserve_modify);
        assertEquals(active.getString(R.string.connection_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("2", reservation.status_id);

        // modified, but the refresh after it fails (the password changed on another phone)
        reservation.status_id = "1";
        // Clicked here instead of through save, because the password must change between the
        // server storing the change and the app reading the answer.
        active.findViewById(R.id.toolbar_right_btn_reserve_modify).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for the counter, reset to 0 above, to reach 1, meaning the server applied the
        // modification.
        onServer(() -> reservation.modifications.equals("1") ? reservation : null);
        driver.password = "changed";
        Backend.waitFor(() -> !progress.isShowing());
        assertEquals(active.getString(R.string.res_ok_app_update_no), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits (15 s at most) until the server holds what is looked for, without running the main
     * looper: the app has not yet read the server's answer.
     */
    static <T> T onServer(Callable<T> found) throws Exception {
        // Polls every 10 ms until 15 s have passed; a null from found means the state is not there
        // yet.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Only the check runs under the server object's monitor; the sleep happens outside it,
            // so the lock is free between polls.
            synchronized (Backend.server()) {
                T t = found.call();
                if (t != null) return t;
            }
            Thread.sleep(10);
        }
        // A timeout fails the test as an assertion would, while exceptions thrown by found pass
        // straight through.
        throw new AssertionError("timed out waiting");
    }

    /**
     * The navigation map shows one marker for the reserved parking, and still one after another
     * fragment covered it and the back stack was popped. Going back before the entry is answered
     * still leaves the active-reservation fragment in place once the entry and the login after it
     * finish.
     */
    @Test
    public void navigationKeepsItsMapAndLetsTheUserLeaveBeforeTheEntryIsAnswered() throws Exception {
        Store.User driver = Backend.newDriver();
        reserve(driver, System.currentTimeMillis() + 60 * MINUTE);
        StartActivity start = (StartActivity) Backend.launch(driver.username, Backend.PASSWORD);
        start.findViewById(R.id.reservation_txt_drawer).performClick();
        Activity active = open(start, shadowOf(start).getNextStartedActivity());
        NavigationFragment navigation = NavigationFragment.newInstance(ParkeyFacade.getInstance().getActiveReservation());
        // Put on the back stack so the later popBackStack and back press return from the
        // navigation fragment.
        active.getFragmentManager().beginTransaction().replace(R.id.main_layout_reservation_active, navigation).addToBackStack(null).commit();
        idle();
        assertEquals(1, markers(navigation));

        // another screen over it and back: the view and its map are made again, with the parking
        active.getFragmentManager().beginTransaction().replace(R.id.main_layout_reservation_active, new Fragment()).addToBackStack(null).commit();
        idle();
        active.getFragmentManager().popBackStack();
        idle();
        // Still 1 after the view and map were made again: neither lost nor added twice.
        assertEquals(1, markers(navigation));

        // the user goes back before the server answers the entry (which the facade answers after a new login)
        final StringBuilder answered = new StringBuilder();
        // Each finished request appends a word chosen by its URL, so "enter login" in the log
        // means the entry finished and then the login.
        ParkeyFacade.getInstance().getRequestQueue().addRequestFinishedListener(request ->
                answered.append(request.getUrl().contains("enter.json") ? "enter " : request.getUrl().contains("loginMobile") ? "login " : ""));
        navigation.reservationEnter();
        active.onBackPressed();
        // Applies the back press's pop at once, before the server's answers arrive.
        active.getFragmentManager().executePendingTransactions();
        Backend.waitFor(() -> answered.toString().contains("enter login"));
        assertTrue(active.getFragmentManager().findFragmentById(R.id.main_layout_reservation_active) instanceof ReservationActiveActivity.ActiveReservationFragment);
    }

    private static int markers(NavigationFragment navigation) {
        // Looks up the map fragment each time it is called, so after the view is recreated it
        // reads the new map, not the old one.
        return ((MapFragment) navigation.getChildFragmentManager().findFragmentById(R.id.map_navigation)).getMap().getMarkers().size();
    }

    /** Taps the button and waits for its progress dialog to close. */
    static void save(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Requiring a showing dialog keeps a click that opened none from passing by finding an
        // older, already closed dialog.
        assertTrue(progress.isShowing());
        Backend.waitFor(() -> !progress.isShowing());
    }
}
