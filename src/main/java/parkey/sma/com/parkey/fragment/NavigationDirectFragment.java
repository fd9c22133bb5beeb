package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.errors.FacadeError;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;

/**
 * Fragment di navigazione diretta verso un parcheggio.
 * Use the {@link NavigationDirectFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NavigationDirectFragment extends NavigationBaseFragment {

    /**
     * Key under which newInstance stores the parking and under which onCreateView reads it back;
     * both sides must use the same key.
     */
    private static final String PARKING_KEY = "parking_key";
    private ParkingDatamodel mParking;

    private String mParkingId;
    private String mCarToUseId;
    private String btCode;
    private CallbackNavigationDirectFragment mListener;
    private Button mActionBtn;
    private boolean isAutomatic;

    /**
     * Utilizzare questo metodo factory per creare una nuova istanza di
     * questo fragment con i parametri di input.
     *
     *
     * @return A new instance of fragment NavigationDirectFragment.
     */
    public static NavigationDirectFragment newInstance(ParkingDatamodel parking) {
        // Build this fragment only through this factory: onCreateView reads the parking from the
        // arguments, and the framework keeps those arguments when it recreates the fragment. The
        // parking must be Serializable for putSerializable.
        NavigationDirectFragment fragment = new NavigationDirectFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARKING_KEY, parking);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so all input
     * has to arrive through the arguments bundle.
     */
    public NavigationDirectFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        // Change status bar to green
        View view = inflater.inflate(R.layout.fragment_navigation_direct, container, false);
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.green_status_parkey));
        setDimensionFraction(3);

        // Retrieve informations from the bundle
        mParking = (ParkingDatamodel) getArguments().getSerializable(PARKING_KEY);
        mParkingId = mParking.getId();
        // The access flag decides what the action button does: true sends the stored BLE code to
        // the listener, false sends a manual entry request.
        isAutomatic = mParking.getAccess();
        // When there is no favourite car, mCarToUseId stays null, and that null is what the entry
        // requests receive.
        if (ParkeyFacade.getInstance().getFavoriteCar() != null)
            mCarToUseId = ParkeyFacade.getInstance().getFavoriteCar().getId();


        // Custom toolbar...
        if (mParking != null) {
            ((TextView) view.findViewById(R.id.toolbar_title_navigation_direct)).setText(CommonUtilities.formatAndCaptilaseString(mParking.getName()));
            view.findViewById(R.id.toolbar_right_btn_navigation_direct).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back first, then restores the blue status bar, undoing the green set in
                    // onCreateView and onResume.
                    getActivity().onBackPressed();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.blue_status_parkey));

                }
            });

            // Set parking informations at the top of the screen
            ((TextView) view.findViewById(R.id.parkingName_txt_navigation_direct)).setText(CommonUtilities.formatAndCaptilaseString(mParking.getName()));
            ((TextView) view.findViewById(R.id.parkingAddress_txt_navigation_direct)).setText(CommonUtilities.formatAndCaptilaseString(mParking.getAddress()));
            // Coordinates arrive as strings. Double.valueOf throws NumberFormatException on
            // non-numeric text and NullPointerException on null.
            LatLng cordonateParking = new LatLng(Double.valueOf(mParking.getLatitude()), Double.valueOf(mParking.getLongitude()));

            // The marker is placed only if the map can be obtained right now. The parking is then
            // stored as the inherited destination, with the flag set for the directions toward it.
            setUpMapIfNeeded(cordonateParking);
            dest=cordonateParking;
            forceCalculatingDirections = true;

        }

        // Set onClickListener on the button
        mActionBtn = (Button) view.findViewById(R.id.action_btn_navigation_direct);
        // Which branch runs depends on isAutomatic, fixed in onCreateView. btCode stays null until
        // showEntryBtn has been called.
        mActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the parking is automatic
                if (isAutomatic) {
                    // Do the action to send ble key to the access control
                    mListener.directEntryBleAction(btCode);
                } else {
                    // If it isn't automatic then make the window untouchable and make a direct request entry
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    makeDirectRequestEntry();
                }

            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep the status bar green even if the activity resume
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.green_status_parkey));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            default:
                break;


        }
        // Home is turned into a back press and still passed to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is the listener of the action button.
        try {
            mListener = (CallbackNavigationDirectFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CallbackNavigationDirectFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a host it is no longer attached to.
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rimuove il fragment della mappa quando la vista viene distrutta.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment f = null;
        if (mMap != null) {
            try {
                f = getChildFragmentManager()
                        .findFragmentById(R.id.map_navigation_direct);
                // Casting a null fragment succeeds, so a map fragment missing from the child
                // manager shows up as a NullPointerException from getMap. That exception triggers
                // the lookup in the parent manager.
                mMap = ((MapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map_navigation_direct)).getMap();
            } catch (NullPointerException e) {
                try {
                    f = getFragmentManager()
                            .findFragmentById(R.id.map_navigation_direct);
                    mMap = ((MapFragment) getFragmentManager()
                            .findFragmentById(R.id.map_navigation_direct)).getMap();
                } catch (Exception ex) {

                }
            }

            // f is null when neither manager holds the map fragment, and then nothing is removed.
            // mMap is cleared so that a re-created view sets up its new map.
            if (f != null) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.remove(f);
                ft.commit();
            }
            mMap = null;
        }
    }

    /**
     * Imposta la mappa sulla vista se non è presente la propria istanza.
     */
    private void setUpMapIfNeeded(LatLng coordonateParking) {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            try {
                // Looks in the child fragment manager first and falls back to the parent one. If
                // both fail, mMap stays null and the map is left unconfigured.
                mMap = ((MapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map_navigation_direct)).getMap();
            } catch (NullPointerException e) {
                try {
                    mMap = ((MapFragment) getFragmentManager()
                            .findFragmentById(R.id.map_navigation_direct)).getMap();
                } catch (Exception ex) {

                }
            }


            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                mMap.getUiSettings().setZoomControlsEnabled(false);
                setUpMap(coordonateParking);
            }
        }
    }

    /**
     * Aggiunge il marcatore del parcheggio e abilita la posizione attuale
     */
    private void setUpMap(LatLng coordonateParking) {

// aggiunge il marcatore sulla mappa
        mMap.addMarker(new MarkerOptions().position(coordonateParking).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_big_blue)));
        // setMyLocationEnabled throws SecurityException without a granted location permission. The
        // location button is hidden, so only the position dot is shown.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);


    }


    /**
     * Shows the button greyed out and disabled, with a prompt to get closer to the entrance, so
     * entry cannot be triggered yet.
     */
    public void showApproachedBtn() {
        if (mActionBtn != null) {
            mActionBtn.setVisibility(View.VISIBLE);
            mActionBtn.setBackground(getResources().getDrawable(R.drawable.gray_border_button));
            mActionBtn.setEnabled(false);
            mActionBtn.setTextColor(getResources().getColor(R.color.gray_parkey));
            mActionBtn.setText("avvicinati all'ingresso");
        }
    }

    /**
     * directEntryBleAction receives the code stored by showEntryBtn. directEntryManualAction
     * receives the reservation id returned by the entry request.
     */
    public interface CallbackNavigationDirectFragment {
        public void  directEntryBleAction(String bleCode);
        public void directEntryManualAction(String idReservation);
        public void setToolbar(Toolbar toolbar);

    }

    /**
     * The code is stored only when the button exists. A call before onCreateView drops it, and
     * btCode keeps its previous value.
     */
    public void showEntryBtn(String bleCode) {
        if (mActionBtn != null) {
            mActionBtn.setVisibility(View.VISIBLE);
            mActionBtn.setBackground(getResources().getDrawable(R.drawable.orange_button));
            mActionBtn.setTextColor(getResources().getColor(android.R.color.white));
            mActionBtn.setText(getString(R.string.entry_immediately));
            btCode = bleCode;
        }
    }

    /**
     * GONE also removes the button's space from the layout, unlike INVISIBLE.
     */
    public void disableEnterBtn() {
        if (mActionBtn != null) {
            mActionBtn.setVisibility(View.GONE);
        }
    }


    /**
     * Only a successful call whose response code is null or differs from "ok" (case ignored) is
     * acted on here. It restores touches and shows the connection alert. An "ok" response and a
     * failed call change nothing in this method.
     */
    public void makeDirectEntry() {
        ParkeyFacade.getInstance().directEntryCallback(mCarToUseId, mParkingId, new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject, FacadeError ex) {
                super.requestCallback(success, responseObject, ex);
                if (getActivity() == null) {
                    return;
                }
                if (success) {
                    // controllo sull'ok ricevuto
                    Log.d(NavigationBaseFragment.TAG, responseObject.getResponseCode());
                    String responseCode = responseObject.getResponseCode();
                    if (responseCode == null || !responseCode.equalsIgnoreCase("ok")) {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        CommonUtilities.showConnectionAlert(getActivity(), false);
                    }

                }
            }
        });
    }

    private void makeDirectRequestEntry() {
        // The reservation id goes to the listener only for a non-null response whose code equals
        // "ok", case ignored. A failed call shows a toast and then the connection alert, and gives
        // the window its touches back.
        ParkeyFacade.getInstance().requestEntry("0", mCarToUseId, mParkingId, new ResponseCallback<ReservationDatamodel>() {
            @Override
            public void requestCallback(boolean success, ReservationDatamodel responseObject) {
                if (getActivity() == null) {
                    return;
                }
                if (success) {
                    // controllo sull'ok ricevuto
                    if (responseObject != null && responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                        // Notifica l'entrata manuale con l'id della prenotazione
                        mListener.directEntryManualAction(responseObject.getReservation().getId());
                    }


                } else {
                    // gestione errore
                    Toast.makeText(getActivity(), getString(R.string.entry_error), Toast.LENGTH_LONG).show();
                    CommonUtilities.showConnectionAlert(getActivity(), false);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        });
    }

}
