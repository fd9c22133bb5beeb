/*
 * Runs whole reservation flows against the stub server and then checks the server's
 * Store.Reservation objects, the AlarmManager alarms and the posted notifications. The flows go
 * through StartActivity, its map panel, ReservationActiveActivity and its modify fragment. Tests
 * seed data by adding objects to Backend.server().store directly, launch the app with
 * Backend.launch, and move between screens with open and newIntent. Those two helpers drive
 * Robolectric's activity controllers so that the showing activity is paused and stopped before the
 * next one is built, or receives the intent in place. Waits on server replies go through
 * Backend.waitFor, and the countdown alerts go through awaitAlert, which allows up to three such
 * waits.
 */
package parkey.sma.com.parkey.reserve;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.Service.AlarmService;
import parkey.sma.com.parkey.Service.PenaltyReminderService;
import parkey.sma.com.parkey.activity.ReservationActiveActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.broadcastreceviers.AlarmReceiver;
import parkey.sma.com.parkey.broadcastreceviers.PenaltyAlarmReceiver;
import parkey.sma.com.parkey.fragment.ReserveModifyFragment;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reserving from the map's panel, the active reservation, its modification and cancellation, and
 * the reminder and penalty notifications, as a driver does them against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReserveJobsTest {

    /**
     * Milliseconds in a minute; every time in this class is in epoch milliseconds.
     */
    static final long MINUTE = 60000;
    /**
     * The text form of reservation times on the server. reserve writes with it and the tests parse
     * stored times with it, in the default time zone.
     */
    static final SimpleDateFormat SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Test
    public void reserveFromThePanelSetsTheAlarmsAndStartShowsTheReservation() throws Exception {
        Store.User driver = Backend.newDriver();
        StartActivity start = (StartActivity) Backend.launch(driver.username, Backend.PASSWORD);
        // Before any booking the drawer entry reads the plain reservations label. The same
        // TextView is read again after the confirmation to see its text change.
        TextView drawerEntry = (TextView) start.findViewById(R.id.reservation_text_drawer);
        assertEquals(start.getString(R.string.reservations), drawerEntry.getText().toString());
        tapParking(start, "Parcheggio Duomo");
        start.findViewById(R.id.reservation_actionbtn_map).performClick();
        idle();

        // tomorrow, at the time the screen offers
        Calendar day = Calendar.getInstance();
        // Only the date is picked and the time stays what the screen offers. So the server row is
        // checked by its first ten characters, the yyyy-MM-dd part.
        day.add(Calendar.DATE, 1);
        pickDate(start, R.id.date_layout_reserve, day);
        start.findViewById(R.id.toolbar_right_btn_reserve).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The confirmation start is recorded on the application's shadow, not the activity's, so
        // the wait watches the application.
        Backend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Store.Reservation reservation = null;
        // The loop keeps the last reservation of this driver. The test expects status 1 at parking
        // 1, with car_id equal to driver.id, the id the driver's first car carries.
        for (Store.Reservation r : Backend.server().store.reservations) if (r.user_id.equals(driver.id)) reservation = r;
        assertEquals("1", reservation.status_id);
        assertEquals("1", reservation.parking_id);
        assertEquals(driver.id, reservation.car_id);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), reservation.reservation_time.substring(0, 10));

        // the confirmation brings the StartActivity in the task forward, with the parking's name
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), shown.getComponent().getClassName());
        // The intent goes to the existing start instead of a new activity, so the drawer entry and
        // action button read earlier change in place.
        newIntent(start, shown);
        assertEquals(start.getString(R.string.active_bookings), drawerEntry.getText().toString());
        FloatingActionButton action = (FloatingActionButton) start.findViewById(R.id.reservation_actionbtn_map);
        // After booking, the map's action button is orange and opens ReservationActiveActivity
        // instead of the reserve panel.
        assertEquals(start.getResources().getColor(R.color.orange_parkey), action.getColorNormal());
        action.performClick();
        assertEquals(ReservationActiveActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // The alarms are judged against the stored reservation time, which includes the time of
        // day the screen chose.
        assertAlarms(SERVER.parse(reservation.reservation_time).getTime());
    }

    @Test
    public void activeReservationCountsDownAndWarnsAt20And10MinutesLeft() throws Exception {
        Store.User driver = Backend.newDriver();
        // 10 minutes late, 40 s after the launch begins: 20 minutes of the half hour's grace left
        long launched = System.currentTimeMillis();
        // Grace ends at launched + 20 min 40 s. The screen reads 20 m only while less than 40 s
        // have passed since launched, and the 20-minute alert falls at launched + 40 s, after the
        // screen checks.
        Store.Reservation reservation = reserve(driver, launched - 10 * MINUTE + 40000);
        StartActivity start = (StartActivity) Backend.launch(driver.username, Backend.PASSWORD);
        start.findViewById(R.id.reservation_txt_drawer).performClick();
        Activity active = open(start, shadowOf(start).getNextStartedActivity());
        // lead is the time the first launch took plus 5 s. Adding it back when the reservation is
        // moved lets a second launch of similar length still show 10 minutes and some seconds.
        long lead = System.currentTimeMillis() - launched + 5000;
        TextView countdown = active.findViewById(R.id.duration_txt_reservation_active);
        assertEquals("PARCHEGGIO DUOMO", ((TextView) active.findViewById(R.id.parkingName_txt_reservation_active)).getText().toString());
        assertEquals(reservation.reservation_time, ((TextView) active.findViewById(R.id.date_txt_reservation_active)).getText().toString());
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("0gg 0h 20m \\d+s"));
        assertEquals(Color.RED, countdown.getCurrentTextColor());
        // The alert fires at one exact second, about 40 s after launched, so awaitAlert may need
        // more than one wait to reach it.
        awaitAlert(active.getString(R.string.alert_20m_left));

        // later, from the map: 10 minutes left once it shows
        reservation.reservation_time = SERVER.format(System.currentTimeMillis() - 20 * MINUTE + lead);
        start = (StartActivity) Backend.launch(driver.username, Backend.PASSWORD);
        tapParking(start, "Parcheggio Duomo");
        start.findViewById(R.id.reservation_actionbtn_map).performClick();
        active = open(start, shadowOf(start).getNextStartedActivity());
        countdown = active.findViewById(R.id.duration_txt_reservation_active);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("0gg 0h 10m \\d+s"));
        awaitAlert(active.getString(R.string.alert_10m_left));
    }

    @Test
    public void modifyingChangesCarAndTimeAndMovesTheAlarms() throws Exception {
        Store.User driver = Backend.newDriver();
        // A second car whose id and plate are built from driver.id, so they differ from the first
        // car's. Its plate is stored in lower case and the spinner shows it upper-cased.
        Store.Car second = new Store.Car();
        second.id = "7" + driver.id;
        second.user_id = driver.id;
        second.number = "gh" + driver.id + "jk"; // plates are kept as typed
        Backend.server().store.cars.add(second);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        Store.Reservation reservation = reserve(driver, tomorrow.getTimeInMillis());
        // Pointing the reservation at the second car makes the spinner open on it, so picking
        // position 0 is a real change.
        reservation.car_id = second.id;

        Activity active = openModify(driver);
        Spinner cars = active.findViewById(R.id.carValue_spiner_reserve_modify);
        assertEquals("GH" + driver.id + "JK", cars.getSelectedItem());
        // Position 0 is expected to be the driver's first car; this is checked through car_id once
        // the server has answered.
        cars.setSelection(0);
        pickTime(active, R.id.time_layout_reserve_modify, 11, 30);
        active.findViewById(R.id.toolbar_right_btn_reserve_modify).performClick();
        // Saving puts ActiveReservationFragment back into the container, and its presence is the
        // sign that the server has answered.
        Backend.waitFor(() -> active.getFragmentManager().findFragmentById(R.id.main_layout_reservation_active)
                instanceof ReservationActiveActivity.ActiveReservationFragment);

        // The first 11 characters are the date plus the space, so the expected value keeps the
        // stored date and swaps only the time.
        String moved = reservation.reservation_time.substring(0, 11) + "11:30:00";
        assertEquals(moved, reservation.reservation_time);
        assertEquals(driver.id, reservation.car_id);
        // The server counts this single change, so modifications now reads 1.
        assertEquals("1", reservation.modifications);
        assertEquals(moved, ((TextView) active.findViewById(R.id.date_txt_reservation_active)).getText().toString());
        // assertAlarms accepts exactly three alarms, all timed from 11:30.
        assertAlarms(SERVER.parse(moved).getTime());
    }

    @Test
    public void cancellingRemovesTheReservationAndItsAlarms() throws Exception {
        Store.User driver = Backend.newDriver();
        Store.Reservation reservation = reserve(driver, System.currentTimeMillis() + 120 * MINUTE);
        Application app = RuntimeEnvironment.getApplication();
        // the alarms the reservation left
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Alarms set by hand as the reservation would leave them: the reminder 15 minutes before,
        // and penalty broadcasts with request codes 1 and 2 at 10 and 20 minutes after. Cancelling
        // must leave none scheduled.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 105 * MINUTE, PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), 0));
        for (int id = 1; id <= 2; id++)
            alarms.set(AlarmManager.RTC, System.currentTimeMillis() + (120 + 10 * id) * MINUTE, PendingIntent.getBroadcast(app, id, new Intent(app, PenaltyAlarmReceiver.class), 0));

        Activity active = openModify(driver);
        active.findViewById(R.id.reservationCancel_btn_reserve_modify).performClick();
        Backend.waitFor(() -> shadowOf(active).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), shadowOf(active).getNextStartedActivity().getComponent().getClassName());
        // Status 6 is what the server stores for the cancelled reservation.
        assertEquals("6", reservation.status_id);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderAndPenaltyAlarmsPostNotificationsThatOpenStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // what the alarm manager sends when each alarm goes off
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        app.sendBroadcast(new Intent(app, PenaltyAlarmReceiver.class));
        idle();
        // Each receiver starts its own service, and the test reads the two start intents back in
        // the order the broadcasts were sent.
        Intent reminder = shadowOf(app).getNextStartedService(), penalty = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), reminder.getComponent().getClassName());
        assertEquals(PenaltyReminderService.class.getName(), penalty.getComponent().getClassName());
        // The shadow only records a service start, so each service is built from its recorded
        // intent and runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(AlarmService.class, reminder).create().startCommand(0, 1);
        Robolectric.buildService(PenaltyReminderService.class, penalty).create().startCommand(0, 1);

        // The reminder is expected under notification id 0 and the penalty warning under id 1.
        Notification remind = shadowOf(notifications).getNotification(0), warn = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.reservation) + "!", remind.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.remember_notify), remind.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.alert_register), warn.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.alert_10m_left), warn.extras.getString(Notification.EXTRA_TEXT));
        for (Notification tapped : new Notification[]{remind, warn}) {
            // Sending each contentIntent must start StartActivity; each pass consumes one started
            // intent.
            tapped.contentIntent.send();
            idle();
            assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ---- shared steps ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the day in the date picker that the row opens; returns the picker. */
    static AlertDialog pickDate(Activity activity, int row, Calendar day) {
        activity.findViewById(row).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a month from 0 to 11, the same range Calendar.MONTH uses, so the fields
        // pass straight through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button hands the date to the screen's listener, and idle runs whatever that
        // listener posts.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return picker;
    }

    /**
     * Same steps as pickDate but with the time picker; updateTime takes the hour in 24-hour form.
     */
    static AlertDialog pickTime(Activity activity, int row, int hour, int minute) {
        activity.findViewById(row).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return picker;
    }

    static void tapParking(StartActivity start, String name) throws Exception {
        // The map fragment is nested as a child of the fragment in mainLayout, so it is found
        // through that child manager.
        MapFragment mapFragment = (MapFragment) start.getFragmentManager().findFragmentById(R.id.mainLayout)
                .getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = mapFragment.getMap();
        // Markers appear only after the parkings arrive from the server, so the search waits for
        // them.
        Backend.waitFor(() -> !map.getMarkers().isEmpty());
        // Walks a copy of the markers and clicks every one whose title equals name exactly.
        for (Marker marker : new ArrayList<>(map.getMarkers()))
            if (marker.getTitle().equals(name)) map.performMarkerClick(marker);
        idle();
    }

    static ActivityController<?> controllerOf(Activity activity) {
        // Reads the shadow's private controller field by reflection, to drive lifecycle steps on
        // an activity that Robolectric built. This depends on the shadow keeping a field with that
        // name.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Shows the activity that an intent of the activity showing starts; that one is paused and stopped. */
    static Activity open(Activity from, Intent intent) throws Exception {
        // The showing activity is moved to stopped before the next one is set up. The next class
        // is loaded from the intent's component name.
        controllerOf(from).pause().stop();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Hands an intent to the activity showing, as Android does for a SINGLE_TOP start: paused, onNewIntent, resumed. */
    static void newIntent(Activity activity, Intent intent) {
        controllerOf(activity).newIntent(intent);
        idle();
    }

    /** StartActivity, then the drawer's reservation entry, then the active reservation's details. */
    static Activity openModify(Store.User driver) throws Exception {
        StartActivity start = (StartActivity) Backend.launch(driver.username, Backend.PASSWORD);
        start.findViewById(R.id.reservation_txt_drawer).performClick();
        Activity active = open(start, shadowOf(start).getNextStartedActivity());
        // Tapping the info area replaces the active view with ReserveModifyFragment in the same
        // container.
        active.findViewById(R.id.info_layout_reservation_activce).performClick();
        idle();
        assertTrue(active.getFragmentManager().findFragmentById(R.id.main_layout_reservation_active) instanceof ReserveModifyFragment);
        return active;
    }

    /** Waits (30 s at most) for the alert that the countdown raises at one exact second. */
    static void awaitAlert(String message) throws Exception {
        // The callable is false until an alert has shown and its message equals the text.
        Callable<Boolean> shown = () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Backend.waitFor signals a time-out with AssertionError. The first two failures start a
        // new wait, and the third is rethrown.
        for (int tries = 1; ; tries++) {
            try {
                Backend.waitFor(shown);
                return;
            } catch (AssertionError notYet) {
                if (tries == 3) {
                    throw notYet;
                }
            }
        }
    }

    /** A confirmed reservation at Parcheggio Duomo for the driver's car, held by the server. */
    static Store.Reservation reserve(Store.User driver, long time) throws Exception {
        Store.Reservation r = new Store.Reservation();
        // Ids are built from driver.id, so each driver's reservation is distinct. car_id reuses
        // driver.id, the id the driver's first car is expected to have.
        r.id = "5" + driver.id;
        r.user_id = driver.id;
        r.car_id = driver.id;
        r.parking_id = "1";
        r.status_id = "1";
        // Stored as local date-time text, which the app parses back to count down and set alarms.
        r.reservation_time = SERVER.format(time);
        Backend.server().store.reservations.add(r);
        return r;
    }

    /**
     * The reminder 15 minutes before the reservation, the penalty warnings 10 and 20 minutes after
     * (the app keeps the seconds of the moment it computed them).
     */
    static void assertAlarms(long reservationTime) {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(3, alarms.size());
        long[] offsets = {-15, 10, 20};
        Class<?>[] receivers = {AlarmReceiver.class, PenaltyAlarmReceiver.class, PenaltyAlarmReceiver.class};
        for (int i = 0; i < 3; i++) {
            ScheduledAlarm alarm = alarms.get(i);
            // late is how far the alarm falls after its target. For example, a 10:00 reservation
            // with its reminder at 09:45:20 gives 20 s, and it must lie in the range from 0 up to
            // one minute.
            long late = alarm.triggerAtTime - reservationTime - offsets[i] * MINUTE;
            assertTrue("alarm " + i + " off by " + late, late >= 0 && late < MINUTE);
            // Each PendingIntent must target the matching receiver, in the order reminder,
            // penalty, penalty.
            assertEquals(receivers[i].getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }
}
