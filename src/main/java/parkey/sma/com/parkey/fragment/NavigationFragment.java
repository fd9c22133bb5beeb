/*
 * Shows the route screen for one reservation. It reads the reservation from the fragment
 * arguments, fills in the parking details, puts a pin on the map and sets the parking as the
 * destination that the base class routes to. The single action button is restyled through
 * showApproachedBtn, showEntryBtn and disableEnterBtn. When pressed, it either hands the stored
 * Bluetooth code or the reservation id to the listener taken from ReservationActiveActivity, or
 * asks the user to complete the profile. While the fragment is resumed, a broadcast receiver sends
 * the user back to StartActivity, and reservationEnter does the same once the server confirms
 * entry.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Timer;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.ReservationActiveActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class NavigationFragment extends NavigationBaseFragment {

    //////////////////////////////////////////////////////////////////////
    // logging
    private static final String TAG = NavigationFragment.class.getSimpleName();


    //////////////////////////////////////////////////////////////////////
    // public methods

    public static NavigationFragment newInstance(ReservationDatamodel reservation) {
        // Puts the reservation into the arguments bundle under RESERVATION_KEY so onCreateView can
        // read it back, also after the system re-creates the fragment from its arguments.
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putSerializable(RESERVATION_KEY, reservation);
        fragment.setArguments(args);
        return fragment;
    }

    //////////////////////////////////////////////////////////////////////
    //variables

    private static final String RESERVATION_KEY = "reservation_key";
    private ReservationDatamodel mReservation;
    private Button mActionBtn;
    /**
     * Reservation id copied in onCreateView; it is what the listener gets for manual access and
     * what both entry requests send.
     */
    private String mreservationId;
    private TextView reservationTimeToEnter;

    /**
     * Bluetooth code from the last showEntryBtn call; it is null until then, and an
     * automatic-access press passes it to actionBleBtn as it stands.
     */
    private String btCode;

    /**
     * Taken from the parking's access flag; true sends button presses down the Bluetooth path,
     * false down the manual path.
     */
    private boolean isAutomatic;

    /**
     * Set in onAttach only when the host is a ReservationActiveActivity and cleared in onDetach;
     * while it is null, pressing the button does nothing.
     */
    private CallbackNavigationFragment mListener;

    /**
     * A new receiver is created in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver didLoginReceiver;

    Timer timer;
    int padding = 250;
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);

        //SET STATUS BAR COLOR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // activity is a base-class field; the status bar color can only be set from Lollipop
            // on, hence the version check.
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.green_status_parkey));
        }

        //SET size of screen for center map
        setDimensionFraction(2);

        //get reservation
        mReservation = (ReservationDatamodel) getArguments().getSerializable(RESERVATION_KEY);

        // hide the Actionbar.
        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();

        // All reservation-dependent setup is inside this block; with a null reservation no data or
        // map is shown, but the action button below is still wired.
        if(mReservation != null){

            mreservationId = mReservation.getId();

            //get access type
            isAutomatic = mReservation.getParking().getAccess();

            //Fill data
            ((TextView) view.findViewById(R.id.parkingName_txt_navigation))
                    .setText(CommonUtilities.formatAndCaptilaseString(this.mReservation.getParking().getName()));
            ((TextView) view.findViewById(R.id.parkingAddress_txt_navigation))
                    .setText(CommonUtilities.formatAndCaptilaseString(this.mReservation.getParking().getAddress()));
            ((TextView) view.findViewById(R.id.date_txt_navigation))
                    .setText(mReservation.getReservationTime());

            reservationTimeToEnter = (TextView) view.findViewById(R.id.duration_txt_reservation_active);
            reservationTimeToEnter.setText(mReservation.getLefTimeToReservation(reservationTimeToEnter));
            ((TextView) view.findViewById(R.id.toolbar_title_navigation))
                    .setText(CommonUtilities.formatAndCaptilaseString(mReservation.getParking().getName()));


            //back button
            view.findViewById(R.id.toolbar_right_btn_navigation).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Back is delegated to the activity, so it behaves like the hardware back key.
                    getActivity().onBackPressed();

                }
            });


            // set cordonate of parking
            LatLng cordonateParking = new LatLng(Double.valueOf(mReservation.getParking().getLatitude()), Double.valueOf(mReservation.getParking().getLongitude()));

            // set up map
            setUpMapIfNeeded(cordonateParking);

            //set destination for polyline
            dest = cordonateParking;
            //force calculate directions
            forceCalculatingDirections = true;
        }


        //HANDLE buttons
        mActionBtn = (Button)view.findViewById(R.id.action_btn_navigation);

        // The facade decides whether the profile allows parking; if not, a dialog offers the
        // profile screen instead of starting entry.
        mActionBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if (ParkeyFacade.getInstance().canMakeParking()==true)
                {
                    if (mListener != null) {
                        // On the automatic path btCode is passed even if showEntryBtn never ran,
                        // in which case it is null.
                        if (isAutomatic)
                        {
                            // bluetooth access
                            mListener.actionBleBtn(btCode);
                        }
                        else
                        {
                            // manual access
                            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            // The window was just made untouchable so further taps do not reach
                            // the screen while the listener handles manual access; this class does
                            // not clear that flag again.
                            mListener.actionManualBtn(mreservationId);
                        }
                    }
                } else {

                    // ask the user to complete the profile
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The dialog cannot be dismissed with back and has only a positive button, so
                    // the only way out is yes, which opens UserProfileMainActivity.
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.alert_register));
                    builder.setMessage(getString(R.string.alert_profilo));

                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent i = new Intent(getActivity(), UserProfileMainActivity.class);
                            startActivity(i);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only ReservationActiveActivity supplies a listener, read from its public field; for
        // StartActivity or any other host mListener stays null.
        if(activity instanceof ReservationActiveActivity){
            try {
                mListener = ((ReservationActiveActivity) activity).callbackNavigationFragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } else if (activity instanceof StartActivity) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps button presses and callbacks from reaching an activity the
        // fragment has left.
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment is looked up in the child manager first. A NullPointerException from
        // casting a missing fragment falls back to the parent manager. Any fragment found is
        // removed through the activity's manager, so a later onCreateView does not meet a leftover
        // fragment with the same id. This runs only while mMap is set, and mMap is then cleared so
        // that a re-created view sets up its new map.
        if (mMap != null) {
            Fragment fragment = null;
            try {

                fragment = getChildFragmentManager().findFragmentById(R.id.map_navigation);

                mMap = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.map_navigation)).getMap();

            } catch (NullPointerException e) {

                try {

                    fragment = getFragmentManager().findFragmentById(R.id.map_navigation);

                    mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_navigation)).getMap();

                } catch (Exception ee) {
                }
            }

            if (fragment != null) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
            mMap = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The color is set again each time the fragment comes back to the front, not only when the
        // view is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.green_status_parkey));
        }

        // The receiver is rebuilt on every resume and removed on every pause, so registrations
        // stay paired one to one.
        this.didLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {

                Intent intentTo = new Intent(getActivity(), StartActivity.class);
                intentTo.putExtra("RESERVATION_PARKED_FROM_NAVIGATION", true);
                // CLEAR_TOP with SINGLE_TOP returns to an existing StartActivity, finishing the
                // screens above it and handing it this intent through onNewIntent, instead of
                // stacking a new copy.
                intentTo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentTo);
            }
        };

        try {
            // A failed registration is only logged; the screen then simply never gets the
            // redirect.
            getActivity().registerReceiver(this.didLoginReceiver, new IntentFilter("FACADE_DID_LOGIN_ACTION"));
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (this.didLoginReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example when registration failed in onResume; the catch just
                // logs it.
                getActivity().unregisterReceiver(this.didLoginReceiver);
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }

    }


    //////////////////////////////////////////////////////////////////////
    //setup map

    private void setUpMapIfNeeded(LatLng coordonateParking) {

        // The lookup runs only while no map is held, trying the child manager first and the parent
        // manager second, the same order used in onDestroyView.
        if (mMap == null) {

            try {
                mMap = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.map_navigation)).getMap();
            } catch (NullPointerException e) {
                try {
                    mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_navigation)).getMap();
                } catch (Exception ee) {
                }
            }


            // If neither manager yields a map, nothing more happens: no marker is added and the
            // zoom controls are left as they are.
            if (mMap != null) {
                mMap.getUiSettings().setZoomControlsEnabled(false);

                setUpMap(coordonateParking);
            }

        }
    }

    /**
     * Adds the blue pin at the parking and turns on the user's location dot while hiding the
     * built-in my-location button; it needs mMap to be non-null.
     */
    private void setUpMap(LatLng coordonateParking) {

        //create marker for parking
        MarkerOptions options = new MarkerOptions().position(coordonateParking).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_big_blue));
        mMap.addMarker(options);

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }


    @Override
    public void centerMap(int padding) {
        // Only delegates to the base implementation with the padding it is given.
        super.centerMap(padding);

    }


    //////////////////////////////////////////////////////////////////////
    //handle buttons


    /*
    * Method for modify button when approached
    * */

    public void showApproachedBtn() {
        // Each button method checks mActionBtn first, because it is null until onCreateView has
        // run.
        if (mActionBtn != null) {
            mActionBtn.setVisibility(android.view.View.VISIBLE);
            mActionBtn.setBackground(getResources().getDrawable(R.drawable.gray_border_button));
            mActionBtn.setEnabled(false);
            mActionBtn.setTextColor(getResources().getColor(R.color.gray_parkey));
            mActionBtn.setText("avvicinati all'ingresso");
        }
    }

    /*
    *Method for enable button when is in range,
    */

    public void showEntryBtn(String btCode) {
        if (mActionBtn != null) {
            // Unlike showApproachedBtn, this does not call setEnabled, so whatever enabled state
            // an earlier call left stays in place.
            mActionBtn.setVisibility(android.view.View.VISIBLE);
            mActionBtn.setBackground(getResources().getDrawable(R.drawable.orange_button));
            mActionBtn.setTextColor(getResources().getColor(android.R.color.white));
            mActionBtn.setText(this.getString(R.string.entry_immediately));

            // The code is stored only when the button exists; an automatic-access press later
            // hands it to actionBleBtn.
            this.btCode = btCode;
        }

    }

    public void disableEnterBtn() {
        // GONE also removes the button's space in the layout; showApproachedBtn or showEntryBtn
        // makes it visible again.
        if (mActionBtn != null)
            mActionBtn.setVisibility(android.view.View.GONE);
    }

    //send request http for entry barrier
    private void makeRequestEntry() {

        // make request for entry
        ParkeyFacade.getInstance().requestEntry(this.mreservationId, "0", "0", new ResponseCallback<ReservationDatamodel>() {
            @Override
            public void requestCallback(boolean success, ReservationDatamodel responseObject) {
                // The reply can arrive after the fragment has been detached; returning early
                // avoids building toasts, strings or intents without an activity.
                if (getActivity() == null) {
                    return;
                }
                if (success) {

                    // Only a response code equal to ok, ignoring case, goes on to manual access; a
                    // success with any other code does nothing.
                    if (responseObject != null && responseObject.getResponseCode().equalsIgnoreCase("ok") == true) {
                        mListener.actionManualBtn(mreservationId);
                    }

                } else {

                    // On failure the user gets a toast and then the shared connection alert.
                    Toast.makeText(getActivity(), getString(R.string.entry_error), Toast.LENGTH_LONG).show();
                    CommonUtilities.showConnectionAlert(getActivity(), false);
                }
            }
        });

    }


    public void reservationEnter() {
        // Confirms entry for the stored reservation. On success it opens StartActivity with the
        // same extra and flags the login receiver uses; on failure it shows its own error message
        // and the connection alert.
        ParkeyFacade.getInstance().reservationEnter(this.mreservationId, new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                if (getActivity() == null) {
                    return;
                }
                if (success) {

                    Intent intent = new Intent(getActivity(), StartActivity.class);
                    intent.putExtra("RESERVATION_PARKED_FROM_NAVIGATION", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {

                    Toast.makeText(getActivity(), getString(R.string.entry_error_2), Toast.LENGTH_LONG).show();
                    CommonUtilities.showConnectionAlert(getActivity(), false);
                }
            }
        });
    }


    //////////////////////////////////////////////////////////////////////
    //INTERFACE

    public interface CallbackNavigationFragment {
        /**
         * Implemented by the host to carry out manual entry with the reservation id, or Bluetooth
         * entry with the code given to showEntryBtn.
         */
        public void actionManualBtn(String reservationId);

        public void actionBleBtn(String btCode);
    }


}
