/*
 * Shows the user's active reservation. The activity hosts ActiveReservationFragment, which reads
 * the reservation from the ParkeyFacade singleton and fills in name, address, date, remaining time
 * and the distance from the GPS position; with no reservation it shows an empty state with a
 * search button instead. After resume, a Timer ticks every second and posts updateUI to the main
 * thread, which refreshes the countdown, raises alerts at 20 and 10 minutes, and sends the user to
 * StartActivity once a penalty-after-time reservation reaches zero. Tapping the info panel pushes
 * ReserveModifyFragment onto the back stack, and onBackPressed pops it.
 */
package parkey.sma.com.parkey.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.bluetooth.BluetoothHelper;
import parkey.sma.com.parkey.datamodel.Peripheral;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.fragment.NavigationFragment;
import parkey.sma.com.parkey.fragment.RequestEntryDialog;
import parkey.sma.com.parkey.fragment.ReserveModifyFragment;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.GpsTracker;

public class ReservationActiveActivity extends ActionBarActivity {

    private static String TAG = ReservationActiveActivity.class.getSimpleName();
    private BluetoothHelper mBluetoothHelper;
    public RequestEntryDialog mRequestdialogFragment;
    public NavigationFragment.CallbackNavigationFragment callbackNavigationFragment;
    /**
     * Set by the fragment's info-panel click just before ReserveModifyFragment replaces it, so the
     * host holds the reservation being modified.
     */
    public ReservationDatamodel reservation;
    private String detectedBtcode = null;
    private byte[] mScanRecord;
    Peripheral peripheral;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_active);
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy in the same container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.main_layout_reservation_active, new ActiveReservationFragment())
                    .commit();
        }
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.blue_status_parkey));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the Home/Up button behaves like the back button
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onBackPressed() {
        // A back stack entry exists only after the info panel pushes ReserveModifyFragment.
        // Popping it returns to the reservation view instead of finishing the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            getSupportActionBar().show();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Static nested class, so the framework can re-create it through its implicit no-argument
     * constructor.
     */
    public static class ActiveReservationFragment extends Fragment {


        TextView parkingName, parkingAddress, reservationDate, distanceTextView, leftTimeToReservation, title;
        ReservationDatamodel reservation;
        /**
         * Created once in onResume and cancelled only in onDestroy, so it keeps ticking while the
         * fragment is paused.
         */
        private Timer timer;
        /**
         * Built when the fragment is constructed on the main thread, so runnables posted to it may
         * touch views.
         */
        Handler handler = new Handler();
        ImageButton findReservation;
        Toolbar mToolbar;
        private GpsTracker gpsTracker;



        @Override
        public void onResume() {
            super.onResume();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.blue_status_parkey));
            }
            // onCreateView has normally already created the tracker, so this only fills it when it
            // is still null.
            if (gpsTracker == null)
                gpsTracker = new GpsTracker(getActivity());
            // Safe to call on every resume because createTimer skips creation when a timer exists.
            createTimer();

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_reservation_active, container, false);
            mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_user_reservation_active);
            ((ActionBarActivity) getActivity()).

                    setSupportActionBar(mToolbar);
            mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

            // showing the back button in action bar
            ((ActionBarActivity) getActivity()).

                    getSupportActionBar().

                    setDisplayShowHomeEnabled(true);
            ((ActionBarActivity) getActivity()).

                    getSupportActionBar().

                    setHomeButtonEnabled(true);
            ((ActionBarActivity) getActivity()).

                    getSupportActionBar().

                    setDisplayShowTitleEnabled(false);

            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            // Replaces any tracker from an earlier view creation, so the tracker read below is a
            // fresh one.
            gpsTracker = new GpsTracker(getActivity());

            rootView.findViewById(R.id.info_layout_reservation_activce).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ReservationActiveActivity) getActivity()).reservation = reservation;
                    Fragment reserveModifyFragment = ReserveModifyFragment.newInstance(reservation);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.main_layout_reservation_active, reserveModifyFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            parkingName = (TextView) rootView.findViewById(R.id.parkingName_txt_reservation_active);
            parkingAddress = (TextView) rootView.findViewById(R.id.parkingAddress_txt_reservation_active);
            reservationDate = (TextView) rootView.findViewById(R.id.date_txt_reservation_active);
            distanceTextView = (TextView) rootView.findViewById(R.id.distance_txt_reservation_active);
            leftTimeToReservation = (TextView) rootView.findViewById(R.id.duration_txt_reservation_active);
            title = (TextView) rootView.findViewById(R.id.toolbar_title_user_reservation_active);
            findReservation = (ImageButton) rootView.findViewById(R.id.toolbar_right_btn_reserve_find);
            findReservation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActiveReservationFragment.this.getActivity(), SearchActivity.class);
                    ActiveReservationFragment.this.startActivity(intent);
                }
            });

            // The facade is read again here as well as in onAttach. The field keeps its earlier
            // value when the facade now returns null.
            getActiveReservation();
            if (reservation != null) {
                parkingName.setText(CommonUtilities.formatAndCaptilaseString(reservation.getParking().getName()));
                parkingAddress.setText(CommonUtilities.formatAndCaptilaseString(reservation.getParking().getAddress()));
                reservationDate.setText(reservation.getReservationTime());

                // With penaltyAfterTime set, no countdown is written here; updateUI also skips it
                // then. The TextView itself is passed to the getter.
                if (!reservation.penaltyAfterTime) {
                    leftTimeToReservation.setText(reservation.getLefTimeToReservation(leftTimeToReservation));
                }

                // getLocation may return null and the parking coordinates are strings parsed here.
                // Either failure lands in the catch, and the distance text is left unchanged.
                try {
                    if (gpsTracker.canGetLocation()) {
                        Location currLocation = gpsTracker.getLocation();
                        Double distance = CommonUtilities.calculateRouteDistance(currLocation.getLatitude(), currLocation.getLongitude(),
                                Double.parseDouble(reservation.getParking().getLatitude()), Double.parseDouble(reservation.getParking().getLongitude()));
                        // The distance is truncated to whole units before formatting, so 1234.9
                        // becomes 1234.
                        distanceTextView.setText(CommonUtilities.formatDist(distance.intValue()));
                    }
                } catch (java.lang.Exception ex) {
                    Log.e(TAG, "error calculating favourite distance", ex);
                }
                Log.i(TAG, reservation.getStatusId());
            }
            // no active reservation view
            else {
                // Empty state: the info panel, distance and divider are hidden, the title becomes
                // the generic reservations label, and the search button is shown.
                rootView.findViewById(R.id.info_layout_reservation_activce).setVisibility(View.INVISIBLE);
                distanceTextView.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                title.setText(getString(R.string.reservations));
                findReservation.setVisibility(View.VISIBLE);
            }

            return rootView;
        }


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Loads the reservation as soon as the fragment attaches, before onCreateView runs.
            getActiveReservation();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stops location updates while the fragment is not in the foreground.
            gpsTracker.stopUsingGPS();
        }

        /**
         * The facade is only copied when it is non-null, so a reservation loaded earlier survives
         * a later empty facade.
         */
        public void getActiveReservation() {
            if (ParkeyFacade.getInstance().getActiveReservation() != null)
                reservation = ParkeyFacade.getInstance().getActiveReservation();
        }


        /**
         * The guard keeps a single timer across repeated resumes. The first run is immediate
         * (delay 0) and then every 1000 ms.
         */
        private void createTimer() {
            if (timer != null) {
                Log.i(TAG, "timer already created, skipping...");
                return;
            } else {
                TimerTask updateUI = new UpdateUI();
                timer = new Timer();
                timer.schedule(updateUI, 0l, 1000);
                return;
            }
        }

        private void destroyTimer() {
            if (timer != null) {
                // Cancelling stops further runs, but the field keeps the cancelled timer, so
                // createTimer called after this would skip.
                timer.cancel();
            }
        }


        /**
         * Runs on the Timer's own background thread, so it only hands updateUI to the main-thread
         * handler.
         */
        class UpdateUI extends TimerTask {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }
        }


        public void updateUI() {
            if (reservation != null) {
                if (!reservation.penaltyAfterTime) {
                    // The 20- and 10-minute alerts are checked only while the countdown text is
                    // red. They compare the fresh string before it is displayed and rely on a
                    // one-second tick landing exactly on "0gg 0h 20m 0s" or "0gg 0h 10m 0s".
                    if (leftTimeToReservation.getCurrentTextColor() == Color.RED) {
                        if (reservation.getLefTimeToReservation(leftTimeToReservation).contains("0gg 0h 20m 0s")) {
                            showReservationAlert(getString(R.string.alert_register), getString(R.string.alert_20m_left));
                        }
                        if (reservation.getLefTimeToReservation(leftTimeToReservation).contains("0gg 0h 10m 0s")) {
                            showReservationAlert(getString(R.string.alert_register), getString(R.string.alert_10m_left));
                        }
                    }
                    leftTimeToReservation.setText(reservation.getLefTimeToReservation(leftTimeToReservation));
                }

                // With penaltyAfterTime set, the text is not refreshed above, so this sees the
                // last value shown. The flags are flipped before navigating, so later ticks fail
                // this check and StartActivity is launched only once.
                if (leftTimeToReservation.getText().equals("0gg 0h 0m 0s") && reservation.penaltyAfterTime && !reservation.isPenalty) {
                    reservation.penaltyAfterTime = false;
                    reservation.isPenalty = true;
                    refreshAfterPenalty();
                }
            }
        }

        private void showReservationAlert(String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Non-cancelable, so the alert can only be closed with OK, not with back or an outside
            // tap.
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }


        private void refreshAfterPenalty() {
            Log.i(TAG, "refreshAfterPenalty");
            Intent intent = new Intent(getActivity(), StartActivity.class);
            // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing StartActivity in
            // the task and delivers the intent to that instance instead of creating a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops the one-second ticks so no updateUI runs after the fragment is gone.
            destroyTimer();
        }
    }
}
