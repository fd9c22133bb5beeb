/*
 * Lets the user book a parking spot passed in through the fragment arguments. The screen shows the
 * parking's name and address, preloads a start time 30 minutes ahead, and fills spinners with the
 * user's cards and cars. Two nested dialog fragments change the date and time by writing to the
 * outer class's static fields (reservationDay, reservationTime, savedDay, savedMonth, savedYear),
 * which every instance shares and doReservation reads back. The toolbar's right button sends the
 * reservation through ParkeyFacade. After it succeeds, loginNotify is called, and only when that
 * also succeeds are three alarms scheduled and StartActivity brought forward.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.broadcastreceviers.AlarmReceiver;
import parkey.sma.com.parkey.broadcastreceviers.PenaltyAlarmReceiver;
import parkey.sma.com.parkey.datamodel.Billing;
import parkey.sma.com.parkey.datamodel.Car;
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.DateUtils;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link ReserveFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public class ReserveFragment extends Fragment {

    /**
     * Tag for Log calls in this fragment; doReservation uses it when the facade's user data is
     * missing.
     */
    private final String TAG = ReserveFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the parking and onCreateView reads it back.
     */
    private static final String PARKING_KEY ="parking_key";
    private ParkingDatamodel mParking;
    private Car mCarData;
    Spinner carSpinner;
    private Spinner cardSpinner;
    /**
     * Id of the car sent with the reservation; doReservation clears and recomputes it on each
     * request.
     */
    private String carToUse = null;
    private Card mCard;
    private UserDatamodel mUserData;
    /**
     * Date as "year-month-day" with a 1-based, unpadded month, e.g. "2015-3-7". It is static so
     * DatePickerFragment can write it, and it stays null until onCreateView sets a default; the
     * reserve button refuses to proceed while it or reservationTime is null.
     */
    private static String reservationDay;
    /**
     * Time as "hour:minute" with neither part padded, e.g. "9:5" for 9:05. onCreateView and
     * TimePickerFragment write it, and doReservation splits it on ":".
     */
    private static  String reservationTime;
    private String reservationTimeDate;
    /**
     * Chosen date with a 1-based month. A savedYear of 0 means no date has been stored, which
     * TimePickerFragment checks to fall back to today. Being static, the values outlive a single
     * fragment instance.
     */
    private static int savedDay = 0, savedMonth = 0, savedYear = 0;
    private Toolbar mToolbar;
    private String parkingId;
    AlertDialog.Builder builder;
    /**
     * Reservation start in epoch milliseconds; doReservation recomputes it from the saved date and
     * time, and it is the base for all three alarms.
     */
    private long timeToReserve;
    /**
     * Blocking progress dialog shown while the reservation request is pending; each callback path
     * dismisses it.
     */
    ProgressDialog mProgress;


    /**
     * Creates the fragment with the parking stored in its arguments as a Serializable, so
     * onCreateView can read it back even after the framework recreates the fragment.
     */
    public static ReserveFragment newInstance(ParkingDatamodel parking) {
        ReserveFragment fragment = new ReserveFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARKING_KEY, parking);
        fragment.setArguments(args);
        return fragment;
    }

    public ReserveFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Announces that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reserve, container, false);


        // Status bar colouring exists only from API 21, so older devices keep their default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.blue_status_parkey));
        }

        builder = new AlertDialog.Builder(getActivity());

        // The layout's own toolbar becomes the activity's support action bar, with a back icon and
        // no title; the casts require the host to be an ActionBarActivity.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_reserve);

        ((ActionBarActivity)getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The back arrow behaves like the system back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


        view.findViewById(R.id.toolbar_right_btn_reserve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both strings get defaults below when a parking is supplied; without one they may
                // stay null, and the alert then asks the user to check date and time instead of
                // sending anything.
                if  (reservationDay != null && reservationTime != null) {
                    doReservation();
                } else {
                    builder.setTitle(getString(R.string.alert_register));
                    builder.setMessage(getString(R.string.check_date_and_time));
                    builder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.create().show();
                }
            }
        });

        // The parking comes from newInstance's arguments; without it the screen keeps only its
        // toolbar handlers and empty fields.
        mParking = (ParkingDatamodel) getArguments().getSerializable(PARKING_KEY);
        // Loads the user data before the spinners are filled from its card and car lists.
        getUserData();
        if (mParking  != null)
        {
            parkingId = mParking.getId();
            ((TextView)view.findViewById(R.id.parkingName_txt_reserve)).setText(CommonUtilities
                    .formatAndCaptilaseString(mParking.getName()));
            ((TextView)view.findViewById(R.id.parkingAddress_txt_reserve)).
                    setText(CommonUtilities.formatAndCaptilaseString(mParking.getAddress()));

            Date now = new Date(System.currentTimeMillis());

            final TextView dateTextView = (TextView) view.findViewById(R.id.dateValue_txt_reserve);
            // The default start is 30 minutes (1,800,000 ms) ahead, the earliest time
            // TimePickerFragment accepts; e.g. 14:50 becomes 15:20.
            now.setTime(now.getTime() + 1800000);
            Log.d("WYSWIETL", now.toString());
            Calendar c = Calendar.getInstance();
            c.setTime(now);

            timeToReserve = c.getTimeInMillis();
            // Stored with an unpadded 1-based month, e.g. "2015-3-7", which is the form sent in
            // the reservation request.
            reservationDay = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
                    + "-" + c.get(Calendar.DAY_OF_MONTH);

            // TimePickerFragment and doReservation read these statics, so they must match the
            // default just computed.
            savedDay = c.get(Calendar.DAY_OF_MONTH);
            savedMonth = c.get(Calendar.MONTH)+ 1;
            String monthString = Integer.toString(savedMonth);
            if(savedMonth<10){
                monthString= "0"+savedMonth;
            }
            savedYear = c.get(Calendar.YEAR);

            // The label pads the month but not the day, e.g. "2015-03-7".
            dateTextView.setText(savedYear+"-"+monthString+"-"+savedDay);
            // The minute is unpadded here ("15:5"), while the label below is formatted as "H:mm"
            // ("15:05").
            reservationTime = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
            view.findViewById(R.id.date_layout_reserve).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   showDatePickerDialog(dateTextView);
               }
            });
            final TextView timeTextView = (TextView)view.findViewById(R.id.timeValue_txt_reserve);
            timeTextView.setText(DateUtils.dateToString(now, "H:mm"));
            view.findViewById(R.id.time_layout_reserve).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePickerDialog(timeTextView);
                }
             });
            // size() is called on both lists directly, so the user data must hold non-null card
            // and car lists.
            List<Card> cards = mUserData.getCard();
            List<Car> cars = mUserData.getCar();

            ArrayList<String> userCards = new ArrayList<String>();
            // The favourite card is listed first so the spinner starts on it, followed by every
            // card not flagged as favourite; with no cards a single placeholder line is shown.
            if (cards.size() != 0) {
                userCards.add(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()));
                for (Card card: cards)
                {
                    if (card.getFavorite() == false) {
                        userCards.add(CommonUtilities.formatCardNumber(card.getGestToken()));
                    }
                }
            } else {
                userCards.add(getString(R.string.card_not_add));
            }


            ArrayList<String> userCars = new ArrayList<String>();
            if (cars.size() != 0) {
                // Cars use the same ordering: favourite first, then the rest, with a placeholder
                // when the list is empty. Plate numbers are upper-cased to match the comparison in
                // doReservation.
                userCars.add(getFavoriteUserCar().getNumber().toUpperCase());
                for (Car car: cars)
                {
                    if (car.getFavorite() == false) {
                        userCars.add(car.getNumber().toUpperCase());
                    }
                }
            } else {
                userCars.add(getString(R.string.car_not_add));
            }

            carSpinner = (Spinner)view.findViewById(R.id.carValue_spiner_reserve);
            cardSpinner = (Spinner)view.findViewById(R.id.cardValue_spiner_reserve);
            // Both spinners reuse the payment card row layout, writing each string into its
            // pay_cardNumber text view.
            cardSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                    R.layout.component_payment_card_row, R.id.pay_cardNumber, userCards));
            carSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                    R.layout.component_payment_card_row, R.id.pay_cardNumber, userCars));

        }

        return view;
    }

    /**
     * Takes the current user from the ParkeyFacade singleton; the rest of the fragment reads
     * mUserData.
     */
    private void getUserData() {
        mUserData = ParkeyFacade.getInstance().getUserData();
    }

    /**
     * Returns the first car whose favorite field is true, else the first car in the list; the
     * caller here only uses it when the list is non-empty.
     */
    private Car getFavoriteUserCar() {
        Car favCar = null;
        for (Car car: mUserData.getCar()) {
            if (car.favorite == true) {
                favCar = car;
                return favCar;
            }
        }

        if ( mUserData.getCar() != null  ) {
            favCar =  mUserData.getCar().get(0) ;
        }
        return favCar;
    }

    /**
     * Same search for cards: the first favourite, else the first card.
     */
    private Card getFavoriteUserCard() {
        Card favGCard = null;
        for (Card card: mUserData.getCard()) {
            if (card.getFavorite() == true) {
                favGCard = card;
                return favGCard;
            }
        }

        if ( mUserData.getCard() != null ) {
            favGCard =  mUserData.getCard().get(0);
        }
        return favGCard;
    }


    /**
     * Returns the first favourite billing entry, the first entry if none is flagged, or null when
     * the list is empty.
     */
    private Billing getFavoriteUserBilling() {
        Billing billing = null;
        for (Billing payment: mUserData.getBilling()) {
            if (payment.getFavorite() == true) {
                billing = payment;
                return billing;
            }
        }

        if (!mUserData.getBilling().isEmpty()) {
            billing = mUserData.getBilling().get(0);
        }
        return billing;
    }

    /**
     * Date picker dialog that opens on today. A confirmed date that is not in the past updates the
     * static date fields and the label given through setView.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        TextView textView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);

        }

        /**
         * Must be called before show so the chosen date reaches the screen's label; without it
         * only the fields change.
         */
        public void setView(TextView view) {
            this.textView = view;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Calendar c = Calendar.getInstance();
            // The chosen date is taken at its last second, so today passes and only past days are
            // refused.
            c.set(year, month, day, 23, 59, 59);
            if (c.getTime().getTime() < new Date().getTime()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false); // This blocks the 'BACK' button
                builder.setTitle(getString(R.string.check_time_of_booking));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                AlertDialog alert = builder.create();
                alert.show();
            } else {

                // DatePicker months run from 0 to 11, so the stored and displayed month becomes
                // 1-based, e.g. 2 for March becomes 3.
                month++;
                savedDay = day;
                savedMonth = month;
                savedYear = year;

                if (textView != null) {
                    String monthString = Integer.toString(month);
                    if(month<10){
                        monthString= "0"+month;
                    }
                    textView.setText(year+"-"+monthString+"-"+day);
                }
                // Built from the same values as the saved fields, so doReservation's calendar and
                // the string sent to the server agree.
                reservationDay = year + "-" + month + "-" + day;
            }
        }
    }

    /**
     * Time picker dialog that opens on the current time and follows the device's 12/24-hour
     * setting. An accepted time updates reservationTime and the label.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        TextView textView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);


            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        public void setView(TextView view) {
            this.textView = view;
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            final Calendar c = Calendar.getInstance();
            // A savedYear of 0 means no date was set yet, so the time is applied to today.
            // Otherwise it is applied to the saved date, converting the month back to 0-based.
            if ( savedYear == 0)  {
                c.setTime(new Date());
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
            } else {
                c.set(savedYear, savedMonth - 1, savedDay, hourOfDay, minute);
            }
            System.out.println("Time " + c.getTime().getTime());
            System.out.println("Current Time " + new Date().getTime());
            // The reservation must start at least 30 minutes from now
            if (c.getTime().getTime() < new Date().getTime() || (
                            c.getTime().getTime() < (new Date().getTime() + 1800000)) ) {
                // When a time is rejected, the earlier reservationTime and label stay unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.check_time_of_booking));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                if (textView != null) {

                    // Example: 9:05 is shown as "9:05" but stored below as "9:5"; doReservation
                    // parses both parts as integers, so either form works.
                    String min = Integer.toString(minute);
                    if (minute < 10) {
                        min = "0" + min;
                    }
                    textView.setText(hourOfDay +":"+min);
                    Log.d("error", min);
                }
                reservationTime = hourOfDay+":"+minute;
            }
        }
    }


    /**
     * Hosts the dialog in the activity's fragment manager and passes it the label to update.
     */
    public void showDatePickerDialog(TextView view) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setView(view);
        newFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    public void showTimePickerDialog(TextView view) {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setView(view);
        newFragment.show(getActivity().getFragmentManager(), "timePicker");
    }

    /**
     * Builds the reservation time from the saved date and time, picks the car, and sends the
     * request; the progress dialog stays up until one of the callbacks dismisses it.
     */
    private void doReservation() {

                Calendar c = Calendar.getInstance();
                String[] pickTime = reservationTime.split(":");
                // Only the year through the minute are set, so seconds and milliseconds keep the
                // values of the current moment.
                c.set(savedYear, savedMonth - 1, savedDay, Integer.valueOf(pickTime[0]), Integer.valueOf(pickTime[1]));
                timeToReserve = c.getTimeInMillis();
                // The dialog is indeterminate and not cancellable, so the user cannot leave while
                // waiting.
                mProgress = ProgressDialog.show(getActivity(), getString((R.string.reservation)),
                        getString(R.string.loading), true, false);
                // Example: reservationDay "2015-3-7" and reservationTime "9:5" give "2015-3-7
                // 9:5".
                reservationTimeDate = reservationDay + " " + reservationTime;
                // Reads the facade's userData field directly rather than mUserData; a null value
                // is only logged.
                UserDatamodel userData = ParkeyFacade.getInstance().userData;
                if (userData == null) {
                    Log.d(TAG, "ILLEGAL STATE userDatamodel");
                }
                // carToUse is resolved again on every tap, from the car selected now.
                carToUse = null;
                if (carToUse == null ){
                    // Tracing the three checks: the first car always sets carToUse, by match, by
                    // favourite or by fallback. Later cars replace it only when their upper-cased
                    // number equals the selected spinner text. The result is the last matching
                    // car, else the first car; with no cars it stays null.
                    for (Car myCar : userData.getCar()) {

                        if (myCar.getNumber().toUpperCase().equals(carSpinner.getSelectedItem().toString())) {
                            carToUse = myCar.getId();
                        }

                        if (myCar.getFavorite() && carToUse == null) {
                            carToUse = myCar.getId();
                        }
                        if (carToUse == null) {
                            carToUse = myCar.getId();
                        }
                    }
                }
                // Sends the parking id, car id and the "date time" string; the callback runs when
                // the facade reports the outcome.
                ParkeyFacade.getInstance().reservationConfirm(parkingId, carToUse, reservationTimeDate, new ResponseCallback<ReservationDatamodel>() {
                    @Override
                    public void requestCallback(boolean success, ReservationDatamodel reservationDatamodel) {
                        if (success) {
                            Toast.makeText(getActivity(), getString(R.string.confirm_reservation), Toast.LENGTH_LONG).show();
                            // After a confirmed reservation the facade's loginNotify is called,
                            // and the alarms and navigation wait for its success.
                            ParkeyFacade.getInstance().loginNotify( true, new ResponseCallback<UserDatamodel>() {
                                        @Override
                                        public void requestCallback(boolean loginSuccess, UserDatamodel user) {
                                            if (loginSuccess) {
                                                if (mProgress != null) {
                                                    mProgress.dismiss();
                                                }
                                                // Reminder lead time comes from preferences and
                                                // defaults to 900,000 ms (15 minutes).
                                                long timeToRemind = SharedPreferencsHelpers.getLongFromPrefs(getActivity(), "_REMINDER_TIME_", 900000);
                                                // Example: a 10:00 start with the default lead gives
                                                // a reminder at 9:45.
                                                final  long time = timeToReserve  - timeToRemind;

                                                createAlarm(0, time);
                                                // Two penalty alarms fire 10 and 20 minutes after
                                                // the start, e.g. 10:10 and 10:20; their distinct
                                                // ids 1 and 2 keep them as separate pending intents.
                                                createReminderalarm(1, timeToReserve + 600000);
                                                createReminderalarm(2, timeToReserve + 1200000);
                                                // Leaves this screen, then brings StartActivity
                                                // forward with the reservation flag and the parking
                                                // name as extras.
                                                getActivity().onBackPressed();


                                                Intent myIntent = new Intent(getActivity(), StartActivity.class);
                                                myIntent.putExtra("RESERVATION", true);
                                                myIntent.putExtra("NAME", mParking.getName());
                                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // Starting from the application context needs
                                                // FLAG_ACTIVITY_NEW_TASK, which is among the flags
                                                // above. With CLEAR_TOP and SINGLE_TOP, an existing
                                                // StartActivity in the task has the activities above
                                                // it cleared and receives this intent instead of a
                                                // new instance being created.
                                                getActivity().getApplicationContext().startActivity(myIntent);

                                            } else if (mProgress != null) {
                                                mProgress.dismiss();
                                            }
                                        }
                                    }
                            );

                        } else {
                            // On a failed reservation the dialog is closed and a connection alert
                            // shown; no alarms are set.
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                            CommonUtilities.showConnectionAlert(getActivity(), false);
                        }
                    }
                });
    }

    /**
     * Schedules a broadcast to AlarmReceiver at an absolute wall-clock time in epoch milliseconds.
     */
    public void createAlarm(int id,Long timeToAlarm ){
        Intent myIntent = new Intent(getActivity(), AlarmReceiver.class);
        // Request code 0 with identical intents yields the same PendingIntent each time, so a new
        // call replaces the earlier AlarmReceiver alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC alarms use wall-clock time and do not wake the device; delivery waits until it is
        // awake.
        alarmManager.set(AlarmManager.RTC, timeToAlarm, pendingIntent);
    }

    /**
     * Schedules a broadcast to PenaltyAlarmReceiver at the given epoch time.
     */
    public void createReminderalarm(int id,Long time ){
        Intent myIntent = new Intent(getActivity(), PenaltyAlarmReceiver.class);
        // The id is the request code, so each id keeps its own alarm, and reusing an id replaces
        // only that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), id, myIntent, 0);
        Log.d("myTag", "Penalty alarm");
        AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, time , pendingIntent);
    }

}
