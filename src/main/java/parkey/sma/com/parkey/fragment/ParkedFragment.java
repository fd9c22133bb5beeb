/*
 * Shows the reservation that the facade reports as parked: its name, address, elapsed time, amount
 * due and time to the next fee, refreshed once a second while the fragment lives. onCreateView
 * reads the reservation once, wires the call, navigation and pay buttons, cancels pending alarms
 * and shows any requested wash services. onResume starts a Timer whose task posts updateUI to the
 * handler's thread, so views are only touched there. The timer field guards against a second
 * schedule and is cleared when the payment dialog opens or the fragment is destroyed.
 */
package parkey.sma.com.parkey.fragment;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.broadcastreceviers.AlarmReceiver;
import parkey.sma.com.parkey.broadcastreceviers.PenaltyAlarmReceiver;
import parkey.sma.com.parkey.datamodel.Requested;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.GpsTracker;

public class ParkedFragment extends Fragment {


    /**
     * Read once in onCreateView; when null, no view is bound and the TextView fields stay null,
     * which is why updateUI checks it first.
     */
    ReservationDatamodel mReservation;
    TextView parkedLabelCosts, parkingTimeTextView, parkingAmountTxtView, parkingNextFeeTxtView;
    GpsTracker gpsTracker;
    /**
     * Bound to the looper of the thread that constructs the fragment; UpdateUI posts through it so
     * view updates leave the Timer's background thread.
     */
    Handler handler = new Handler();
    /**
     * Non-null only while a refresh schedule runs; createTimer and destroyTimer both rely on this.
     */
    Timer timer;
    /**
     * Last formatted amount written by updateUI.
     */
    String amountGained;

    private final String TAG = ParkedFragment.class.getSimpleName();
    private int counter = 3600;

    private final static String kFormatMSString = "%02d:%02d";
    private final static String kFormatHMSString = "%02d:%02d:%02d";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_parcked, container, false);


        // set the color on the system bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Needs API 21; onResume repeats this so the colour is restored whenever the fragment
            // comes back.
            Window window = getActivity().getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange_status_parkey));
        }

        // The reservation comes from the shared facade, not from the fragment arguments.
        mReservation = ParkeyFacade.getInstance().getParkedReservation();

        if (mReservation != null) {
            TextView label = (TextView) rootView.findViewById(R.id.parkingName_txt_slideMap);
            label.setText(CommonUtilities.formatAndCaptilaseString(mReservation.getParking().getName()));

            label = (TextView) rootView.findViewById(R.id.parkingAddress_txt_slideMap);
            label.setText(CommonUtilities.formatAndCaptilaseString(mReservation.getParking().getAddress()));


            rootView.findViewById(R.id.call_txt_parked).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtilities.makeCall(mReservation.getParking().getPhone(), getActivity());
                }
            });

            rootView.findViewById(R.id.naviga_txt_parked).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracker is created on the first tap and reused; onResume stops its GPS
                    // use.
                    if (gpsTracker == null)
                        gpsTracker = new GpsTracker(getActivity());
                    // Both a non-null location and canGetLocation are required; otherwise the user
                    // is sent to the settings alert.
                    if (gpsTracker.getLocation() != null && gpsTracker.canGetLocation()) {
                        Log.d("NAVIGATION", "YEAH !");
                        // Builds a directions URL from the current position to the parking, e.g.
                        // saddr=45.1,9.2&daddr=45.0,9.1.
                        Intent intent = new Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" + gpsTracker.getLatitude() + "," + gpsTracker.getLongitude() + "&daddr=" + mReservation.getParking().getLatitude() + "," + mReservation.getParking().getLongitude()));
                        // Pins the intent to the Maps activity; if that app is absent,
                        // startActivity throws ActivityNotFoundException.
                        intent.setClassName(
                                "com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    } else {
                        // ask to turn on GPS
                        gpsTracker.showSettingsAlert();
                    }

                }
            });

            /// cancel alarms
            cancelAlarm(0);
            // Request code 0 targets AlarmReceiver, codes 1 and 2 target PenaltyAlarmReceiver; a
            // PendingIntent only matches with the same request code and component, so these must
            // equal the codes used when the alarms were set.
            cancelRestAlarm(1);
            cancelRestAlarm(2);




            parkingTimeTextView = (TextView) rootView.findViewById(R.id.duration_parked);
            parkingTimeTextView.setText(mReservation.getParkingTime());

            parkingAmountTxtView = (TextView) rootView.findViewById(R.id.price_parked);
            parkingAmountTxtView.setText(AmountUtil.formatAmount(mReservation.getAmountToPay()));
            parkingNextFeeTxtView = (TextView) rootView.findViewById(R.id.next_time_price_parked);


            // Shown until the timer's first tick, which runs with no delay once onResume starts
            // it.
            parkingNextFeeTxtView.setText("60:00");

            // Both wash labels keep their layout visibility unless a matching service is found
            // below.
            final TextView autoWash = (TextView) rootView.findViewById(R.id.autoWash_txt_parked);



            final TextView handWash = (TextView) rootView.findViewById(R.id.handWash_txt_parked);

            // Opens PaymentFragment as a dialog with the reservation under the "reservation" key,
            // then stops the refresh.
            rootView.findViewById(R.id.action_btn_parked).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Without a connection only an alert is shown and the timer keeps running.
                    if (CommonUtilities.checkNetworkConnection(getActivity())) {
                        PaymentFragment paymentFragment = new PaymentFragment();
                        final FragmentTransaction ft = getFragmentManager()
                                .beginTransaction();
                        // Create and show the dialog.


                        Bundle b = new Bundle();
                        b.putSerializable("reservation", mReservation);
                        paymentFragment.setArguments(b);

                        paymentFragment.show(ft, null);
                        destroyTimer();
                    } else {
                        CommonUtilities.showAlert(getActivity(), false, getString(R.string.ok), "Error", getString(R.string.error_online_internet_needed));
                    }
                }


            });

            List<Requested> services = mReservation.getRequested();
            // The size check skips an empty list; getRequested is read again here rather than
            // using services.
            if (mReservation.getRequested() != null && mReservation.getRequested().size() > 0) {
                for (Requested service : services) {

                    String serviceName = service.getServiceType().getName();


                    // Services match only when their name equals the localized string exactly;
                    // other names are ignored, and a repeated name overwrites the earlier label.
                    if (serviceName.equals(getString(R.string.auto_wash))) {
                        autoWash.setVisibility(View.VISIBLE);
                        // Label is the resource text directly followed by the formatted price.
                        autoWash.setText(getString(R.string.auto_wash) + AmountUtil.formatAmount(service.getValue().floatValue()));
                    } else if (serviceName.equals(getString(R.string.manu_wash))) {
                        handWash.setVisibility(View.VISIBLE);
                        handWash.setText(getString(R.string.manu_wash) + AmountUtil.formatAmount(service.getValue().floatValue()));
                    }

                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so its task no longer posts updates once the fragment is gone.
        destroyTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // set the color on the system bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange_status_parkey));
        }
        if (gpsTracker != null)
            gpsTracker.stopUsingGPS();
        // Called on every resume; the guard in createTimer avoids a duplicate timer since nothing
        // stops it on pause.
        createTimer();
    }


    /**
     * Rebuilds the PendingIntent with flags 0, which yields one equal to the scheduled one, then
     * cancels it; nothing happens if no alarm is set.
     */
    public void cancelAlarm(int alarmType) {
        Intent alarmIntent = new Intent(getActivity(), AlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), alarmType, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Same as cancelAlarm but for PenaltyAlarmReceiver intents.
     */
    public void cancelRestAlarm(int alarmType) {
        Intent alarmIntent = new Intent(getActivity(), PenaltyAlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), alarmType, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void updateUI() {
        if (mReservation != null) {
            amountGained = AmountUtil.formatAmount(mReservation.getParkingAmountGained());
            // Each tick recomputes all three figures from the reservation instead of counting
            // locally.
            parkingNextFeeTxtView.setText(mReservation.nextPayStepTimeString(ReservationDatamodel.FormatHM.FormatHMS, 3600));
            parkingTimeTextView.setText(mReservation.getParkingTime());
            parkingAmountTxtView.setText(amountGained);
        }
    }


    private void createTimer() {
        if (timer != null) {
            Log.i(TAG, "timer already created, skipping...");
            return;
        }
        TimerTask task = new UpdateUI();
        timer = new Timer();
        // First run immediately, then every 1000 ms on the Timer's own thread.
        timer.schedule(task, 0, 1000);
    }

    private void destroyTimer() {
        if (timer != null) {
            timer.cancel();
            // Nulled because a cancelled Timer cannot be rescheduled; createTimer then builds a
            // new one.
            timer = null;
        }
    }

    /**
     * Runs on the Timer thread, so it only posts the UI work to the handler.
     */
    class UpdateUI extends TimerTask {

        public void run() {

            // post the UI refresh to the main thread
            handler.post(new Runnable() {
                public void run() {
                    updateUI();
                }
            });
        }
    }


}
