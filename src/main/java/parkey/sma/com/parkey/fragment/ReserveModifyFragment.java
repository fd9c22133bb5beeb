/*
 * Shows an existing reservation for editing, lets the user pick a new day, time and car, and sends
 * either the change or a cancellation through ParkeyFacade. onCreateView fills the form from the
 * reservation passed to newInstance and seeds the static savedYear, savedMonth, savedDay,
 * reservationDay and reservationTime fields. The nested date and time picker dialogs overwrite
 * those fields when a value that is not in the past is picked. On submit, doModifyReservation
 * turns the fields into epoch milliseconds and a "day time" string, calls reservationModifyStrict
 * and then loginNotify, and only after both succeed does it replace the scheduled alarms.
 * Cancelling calls reservationRemove and then loginNotify, clears the same alarms and restarts
 * StartActivity, with a ProgressDialog covering each request until a callback dismisses it.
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
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.DateUtils;

public class ReserveModifyFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the serialized reservation and onCreateView reads
     * it back.
     */
    private static final String RESERVATION_KEY = "Reservation_key";
    private final String TAG = ReserveFragment.class.getSimpleName();
    private Toolbar mToolbar;
    private UserDatamodel mUserData;
    private Card mCard;
    private Car mCarData;

    /**
     * Epoch milliseconds of the chosen day and time, set in doModifyReservation and read by the
     * alarm scheduling in its success callback.
     */
    private long timeToReserve;

    AlertDialog.Builder builder;

    private ReservationDatamodel mReservation;
    private String parkingId;

    /**
     * Static so the nested static picker fragments can write them; savedMonth is 1-based (January
     * is 1), and a savedYear of 0 makes the time picker fall back to today's date.
     */
    private static int savedDay;
    private static int savedMonth;
    private static int savedYear;
    /**
     * Static for the same reason; if either is null, the toolbar button shows the date-and-time
     * alert instead of submitting.
     */
    private static String reservationDay;
    private static String reservationTime;
    /**
     * Day and time joined by a space, the form sent to reservationModifyStrict.
     */
    private String reservationTimeDate;
    String mReservationId;

    Spinner carSpinner;

    ProgressDialog mProgress;

    /**
     * Puts the reservation in the fragment's arguments, which survive re-creation; onCreateView
     * reads it from there.
     */
    public static ReserveModifyFragment newInstance(ReservationDatamodel reservation) {
        ReserveModifyFragment f = new ReserveModifyFragment();
        Bundle args = new Bundle();

        args.putSerializable(RESERVATION_KEY, reservation);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reserve_modify, container, false);

        //                      API 21 set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version guard.
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.blue_status_parkey));
        }
        builder = new AlertDialog.Builder(getActivity());

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_reserve_modify);

        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // With no reservation in the arguments, the form below gets no values and no click
        // listeners.
        Bundle reservationBundle = getArguments();

        mReservation = (ReservationDatamodel) reservationBundle.getSerializable(RESERVATION_KEY);
        // mUserData must be loaded before the billing, card and car lists below are built from it.
        getUserData();

        if (mReservation != null) {
            view.findViewById(R.id.reservationCancel_btn_reserve_modify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelReservation();
                }
            });
            mReservationId = mReservation.getId();
            parkingId = mReservation.getParking().getId();
            //set parking name and address TextViews
            ((TextView) view.findViewById(R.id.parkingName_txt_reserve_modify)).setText(CommonUtilities.formatAndCaptilaseString(mReservation.getParking().getName()));
            ((TextView) view.findViewById(R.id.parkingAddress_txt_reserve_modify)).setText(CommonUtilities.formatAndCaptilaseString(mReservation.getParking().getAddress()));

            //set onClicklistener on toolbar right button
            view.findViewById(R.id.toolbar_right_btn_reserve_modify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alert's only button just closes it; a submission happens only when both
                    // the day and the time are present.
                    if (reservationDay == null || reservationTime == null) {
                        builder.setTitle(getString(R.string.alert_register));
                        builder.setMessage(getString(R.string.check_date_and_time));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        });
                        builder.create().show();
                    } else {
                        doModifyReservation();
                    }
                }
            });

            TextView dateTextView = (TextView) view.findViewById(R.id.dateValue_txt_reserve_modify);
            // The day is read back from the TextView in yyyy-MM-dd form, so the split on '-'
            // yields year, 1-based month and day, matching the convention of the static fields.
            dateTextView.setText(DateUtils.dateStringToDateStringFormatted(mReservation.getReservationTime(), "yyyy-MM-dd"));
            reservationDay = dateTextView.getText().toString();

            String pickdate[] = reservationDay.split("-");
            savedYear = Integer.valueOf(pickdate[0]);
            savedMonth = Integer.valueOf(pickdate[1]);
            savedDay = Integer.valueOf(pickdate[2]);

            view.findViewById(R.id.date_layout_reserve_modify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePickerDialog(dateTextView);
                }
            });

            final TextView timeTextView = (TextView) view.findViewById(R.id.timeValue_txt_reserve_modify);
            // H:mm gives an unpadded hour and a two-digit minute, such as 9:05, which
            // doModifyReservation later splits on ':'.
            timeTextView.setText(DateUtils.dateStringToDateStringFormatted(mReservation.getReservationTime(), "H:mm"));
            reservationTime = timeTextView.getText().toString();

            view.findViewById(R.id.time_layout_reserve_modify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePickerDialog(timeTextView);
                }
            });

            List<Billing> billings = mUserData.getBilling();
            List<Card> cards = mUserData.getCard();
            List<Car> cars = mUserData.getCar();

            // Each list gets a single placeholder string when the user has no entries of that
            // kind.
            ArrayList<String> billingProfiles = new ArrayList<>();
            if (billings.size() != 0) {
                for (Billing billing : billings) {
                    billingProfiles.add(CommonUtilities.formatAndCaptilaseString(billing.getName()));
                }
            } else {
                billingProfiles.add(getString(R.string.billing_not_add));
            }

            ArrayList<String> userCards = new ArrayList<>();
            if (cards.size() != 0) {
                // The favorite card goes first, so the card spinner opens on it, followed by each
                // card not flagged favorite.
                userCards.add(CommonUtilities.formatCardNumber(getFavoriteUserCard().getGestToken()));
                for (Card card : cards) {
                    if (!card.getFavorite()) {
                        userCards.add(CommonUtilities.formatCardNumber(card.getGestToken()));
                    }
                }
            } else {
                userCards.add(getString(R.string.card_not_add));
            }

            ArrayList<String> userCars = new ArrayList<>();
            if (cars.size() != 0) {
                for (Car car : cars) {
                    userCars.add(car.getNumber().toUpperCase());
                }
            } else {
                userCars.add(getString(R.string.car_not_add));
            }

            // Both spinners use the card row layout, with each string placed in its pay_cardNumber
            // TextView.
            carSpinner = (Spinner) view.findViewById(R.id.carValue_spiner_reserve_modify);
            Spinner cardSpinner = (Spinner) view.findViewById(R.id.cardValue_spiner_reserve_modify);

            cardSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.component_payment_card_row, R.id.pay_cardNumber, userCards));
            carSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.component_payment_card_row, R.id.pay_cardNumber, userCars));

            // The car list holds upper-cased numbers, and getPosition matches with equals.
            String carNumber = mReservation.getCar().getNumber().toUpperCase();
            ArrayAdapter myAdap = (ArrayAdapter) carSpinner.getAdapter();
            int spinnerPosition = myAdap.getPosition(carNumber);
            // Preselects the reservation's current car; doModifyReservation later matches this
            // selected text back to a car id.
            carSpinner.setSelection(spinnerPosition);
        }
        return view;

    }

    private void getUserData() {
        // Takes the user data held by ParkeyFacade; the spinner lists in onCreateView are built
        // from this copy.
        mUserData = ParkeyFacade.getInstance().getUserData();
    }

    private Car getFavoriteUserCar() {
        for (Car userCar : mUserData.getCar()) {
            if (userCar.favorite) {
                return userCar;
            }
        }
        if (mUserData.getCar() != null) {
            return mUserData.getCar().get(0);
        }

        return null;
    }

    /**
     * Returns the first card flagged favorite, or else the first card in the list; the list must
     * be non-empty, which onCreateView checks before calling.
     */
    private Card getFavoriteUserCard() {
        for (Card userCard : mUserData.getCard()) {
            if (userCard.getFavorite()) {
                return userCard;
            }
        }
        if (mUserData.getCard() != null) {
            return mUserData.getCard().get(0);
        }

        return null;
    }


    /**
     * Hands the TextView to the picker so it can write the chosen day there, and shows the picker
     * on the activity's fragment manager.
     */
    public void showDatePickerDialog(TextView v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setView(v);
        newFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Hands the TextView to the picker so it can write the chosen time there.
     */
    public void showTimePickerDialog(TextView v) {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setView(v);
        newFragment.show(getActivity().getFragmentManager(), "timePicker");
    }

    private void doModifyReservation() {

        // The dialog is indeterminate and not cancelable, so the user waits until one of the
        // callbacks below dismisses it.
        this.mProgress = ProgressDialog.show(getActivity(), getString(R.string.reservation), getString(R.string.edit_in_progress), true, false);
        Calendar c = Calendar.getInstance();

        String pickTime[] = reservationTime.split(":");
        // Calendar months are 0-based, hence savedMonth - 1; for example, savedMonth 3 and a time
        // of 9:05 give month index 2, hour 9 and minute 5. Seconds and milliseconds keep the
        // current clock's values.
        c.set(savedYear, savedMonth - 1, savedDay, Integer.valueOf(pickTime[0]), Integer.valueOf(pickTime[1]));

        timeToReserve = c.getTimeInMillis();

        Log.d("Time", Long.toString(timeToReserve));

        // The parts are zero-padded when they come from the reservation and unpadded when set by
        // the pickers; for example, hour 9 and minute 5 give 9:5.
        reservationTimeDate = reservationDay + " " + reservationTime;

        UserDatamodel userDatamodel = ParkeyFacade.getInstance().userData;
        if (userDatamodel == null) {
            Log.d(TAG, "ILLEGAL STATE userDatamodel");
        }

        Car car = null;


        String carToUse = null;
        if (car == null) {
            // The result is the id of the last car whose upper-cased number equals the selected
            // spinner text. When no car matches, it is the first car's id, because carToUse is
            // already set after the first pass and only a match changes it afterwards.
            for (Car myCar : userDatamodel.getCar()) {
                if (myCar.getNumber().toUpperCase().equals(carSpinner.getSelectedItem().toString()))
                    carToUse = myCar.getId();
                if (myCar.getFavorite() && carToUse == null) carToUse = myCar.getId();
                if (carToUse == null) carToUse = myCar.getId();
            }
        }


        // Sends the reservation id, the chosen car id and the day-time string; the callback
        // handles both outcomes.
        ParkeyFacade.getInstance().reservationModifyStrict(mReservationId, carToUse, reservationTimeDate, new ResponseCallback<ReservationDatamodel>() {
            @Override
            public void requestCallback(boolean success, ReservationDatamodel responseObject) {
                Log.d(TAG, String.valueOf(responseObject));


                if (success == true) {
                    // After a successful change, loginNotify is called, and the alarms are
                    // rescheduled only once it also succeeds. If it fails, the previously
                    // scheduled alarms stay in place.
                    ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
                        @Override
                        public void requestCallback(boolean success, UserDatamodel responseObject) {
                            if (success == true) {

                                if (ReserveModifyFragment.this.mProgress != null) {
                                    ReserveModifyFragment.this.mProgress.dismiss();
                                }
                                // createAlarm always uses request code 0, so cancelling code 0
                                // matches the main alarm; codes 1 and 2 match the two reminders.
                                cancelAlarm(0);
// cancel already scheduled reminder intents
                                cancelRestAlarm(1);
                                cancelRestAlarm(2);

                                // Lead time in milliseconds read from preferences, which is 15
                                // minutes (900000 ms) when no value has been stored.
                                long timeToRemind = SharedPreferencsHelpers.getLongFromPrefs(getActivity(), "_REMINDER_TIME_", (AlarmManager.INTERVAL_FIFTEEN_MINUTES));
                                Log.d("Time", Long.toString(timeToRemind));

                                Log.d("Timee", Long.toString(SharedPreferencsHelpers.getLongFromPrefs(getActivity(), "_REMINDER_TIME_", (AlarmManager.INTERVAL_FIFTEEN_MINUTES))));
                                // With the default lead, a reservation at time T gets its main
                                // alarm at T - 900000.
                                Long time = (timeToReserve - timeToRemind);
                                Log.d("Time", Long.toString(time));



                                createAlarm(0, time);
                                // Two alarms to PenaltyAlarmReceiver, 10 minutes (600000 ms) and
                                // 20 minutes (1200000 ms) after the reserved time, on request
                                // codes 1 and 2 so each replaces its own earlier alarm.
                                createReminderalarm(1, (timeToReserve + 600000L));
                                createReminderalarm(2, (timeToReserve + 1200000L));

                                // Leaves the screen only after all three alarms are set.
                                getActivity().onBackPressed();
                            } else {
                                if (ReserveModifyFragment.this.mProgress != null) {
                                    ReserveModifyFragment.this.mProgress.dismiss();
                                }
                                Toast.makeText(getActivity(), getString(R.string.res_ok_app_update_no), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    if (ReserveModifyFragment.this.mProgress != null) {
                        ReserveModifyFragment.this.mProgress.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.reservation_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void cancelReservation() {
        // Uses the same blocking progress dialog as a modify, dismissed in each callback branch.
        this.mProgress = ProgressDialog.show(getActivity(), getString(R.string.reservation), getString(R.string.annuling), true, false);
        ParkeyFacade.getInstance().reservationRemove(mReservationId, new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                if (success == true) {
                    ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
                        @Override
                        public void requestCallback(boolean success, UserDatamodel responseObject) {
                            if (success == true) {
                                ReserveModifyFragment.this.mProgress.dismiss();

                                // Clears all three alarms using the request codes they were
                                // created with.
                                cancelAlarm(0);
// cancel already scheduled reminder intents
                                cancelRestAlarm(1);
                                cancelRestAlarm(2);
                                // CLEAR_TOP finishes any activities above an existing
                                // StartActivity in the task, so the user lands on it rather than
                                // back on this screen.
                                Intent intent = new Intent(getActivity(), StartActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                ReserveModifyFragment.this.mProgress.dismiss();
                                Toast.makeText(getActivity(), getString(R.string.reservation_error_2), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    // A failed removal closes the progress dialog and shows the connection alert.
                    ReserveModifyFragment.this.mProgress.dismiss();
                    CommonUtilities.showConnectionAlert(getActivity(), true);
                }
            }
        });
    }

    /**
     * Static so the framework can re-create it; it reaches the outer fragment's state only through
     * the static fields.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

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

        /**
         * Combines the picked time with the saved day, or with today when no day is saved, and
         * accepts it only if that moment is not in the past; otherwise neither the TextView nor
         * reservationTime changes.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar c = Calendar.getInstance();

            if (savedYear == 0) {
                c.setTime(new Date());
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hourOfDay, minute);

            } else {
                c.set(savedYear, savedMonth - 1, savedDay, hourOfDay, minute);

            }

            if (c.getTime().getTime() >= (new Date()).getTime()) {
                if (textView != null) {
                    String minStr = Integer.toString(minute);
                    // Only the displayed minute is padded: hour 9 and minute 5 show as 9:05, while
                    // reservationTime becomes 9:5, which Integer.valueOf still reads as 5.
                    if (minute < 10) minStr = "0" + minStr;
                    textView.setText(hourOfDay + ":" + minStr);
                    Log.d("error", minStr);
                }
                reservationTime = hourOfDay + ":" + minute;
            }
        }
    }

    /**
     * Writes an accepted day into the static saved fields and reservationDay, for later use by the
     * time picker and doModifyReservation.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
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

        public void setView(TextView view) {
            this.textView = view;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar c = Calendar.getInstance();
            // The picked day is taken at its last second, so today is kept and only a past day is
            // dropped.
            c.set(year, month, day, 23, 59, 59);
            if (c.getTime().getTime() >= (new Date()).getTime()) {

                // DatePicker months are 0-based, while the saved fields and strings are 1-based,
                // so month 0 is stored as 1.
                int actualMonth = month + 1;
                savedDay = day;
                savedMonth = actualMonth;
                savedYear = year;
                if (textView != null) {
                    String monthStr = Integer.toString(actualMonth);
                    // Only the displayed month is padded; the day is not, and reservationDay pads
                    // neither, so month index 2 and day 7 show as -03-7 after the year and are
                    // stored as -3-7.
                    if (actualMonth < 10) monthStr = "0" + actualMonth;
                    textView.setText(year + "-" + monthStr + "-" + day);
                }
                reservationDay = year + "-" + actualMonth + "-" + day;
            }
        }
    }

    /**
     * The id parameter is not used. The request code is always 0.
     */
    public void createAlarm(int id, Long timeToAlarm) {
        Intent myIntent = new Intent(getActivity(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC fires at wall-clock time without waking the device. With flags 0 and the same
        // receiver and request code, the same PendingIntent is returned, so setting it again
        // replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC, timeToAlarm, pendingIntent);
    }

    public void createReminderalarm(int id, Long time) {
        Intent myIntent = new Intent(getActivity(), PenaltyAlarmReceiver.class);
        // The request code id keeps the reminders apart, so codes 1 and 2 give two independent
        // alarms for the same receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), id, myIntent, 0);
        Log.d("myTag", "Penalty alarm");
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, time, pendingIntent);

    }

    public void cancelAlarm(int id) {
        Intent myIntent = new Intent(getActivity(), AlarmReceiver.class);
        // Rebuilds a PendingIntent that matches the one from createAlarm (same receiver and
        // request code) so that AlarmManager.cancel can find and remove that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), id, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void cancelRestAlarm(int id) {
        Intent myIntent = new Intent(getActivity(), PenaltyAlarmReceiver.class);
        // Works like cancelAlarm, but for the PenaltyAlarmReceiver reminders created by
        // createReminderalarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), id, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
