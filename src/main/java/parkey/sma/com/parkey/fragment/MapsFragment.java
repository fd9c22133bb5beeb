/*
 * Shows parking lots as map markers and opens a sliding detail panel for the one the user picks,
 * then drives reservation, navigation, favourite and entry actions from that panel. onCreateView
 * inflates a layout kept in a static field, obtains the map and wires the toolbar and panel
 * listeners. initializeMap then loads parkings from ParkeyFacade, fills the static name-keyed
 * parking and marker maps, and stores the view and inflater that selectParkingFromIntent later
 * needs. Marker taps, the nearest-parking lookup and showEnterBtn all end in selectParking, which
 * sets mParkingId, oldMarker and the action buttons that the two entry requests rely on.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.ReservationActiveActivity;
import parkey.sma.com.parkey.activity.SearchActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import parkey.sma.com.parkey.broadcastreceviers.AlarmReceiver;
import parkey.sma.com.parkey.broadcastreceviers.PenaltyAlarmReceiver;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.PriceOfflineDataSource;
import parkey.sma.com.parkey.datamodel.Near;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.ParkingsDatamodel;
import parkey.sma.com.parkey.datamodel.Price;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.errors.FacadeError;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.slidepanel.SlidingUpPanelLayout;
import parkey.sma.com.parkey.utils.AmountUtil;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.GpsTracker;

/**
 * Lifecycle order matters here: onAttach takes the host callback, onCreateView builds the map and
 * panel, and onResume and onPause manage the GPS tracker that nearest-parking lookups and the
 * first camera placement read.
 */
public class MapsFragment extends Fragment {

    /**
     * Static, so it survives fragment recreation. While it is true, onResume leaves the
     * nearest-parking controls hidden even when the panel is hidden. Within this class it is only
     * read and reset to false, by makeDirectEntry and makeDirectRequestEntry.
     */
    public static boolean isSelectedFromIntent = false;


    /**
     * Implemented by the host and read in onAttach from StartActivity. reserve receives the tapped
     * parking, getView receives the panel and map toolbar once onCreateView has built them,
     * directEntryBleAction receives the btCode passed to showEnterBtn, and directEntryManualAction
     * receives the reservation id returned by a manual entry request.
     */
    public interface CallbackMapsFragment {
        public void reserve(ParkingDatamodel parking);

        public void getView(SlidingUpPanelLayout mPanelLayout, Toolbar mToolbarMap);

        public void directEntryBleAction(String btCode);

        public void directEntryManualAction(String reservationId);
    }

    // GOOGLE MAP
    private GoogleMap mMap;
    /**
     * Builder reused for every marker in initializeMap; after the loop it only holds the options
     * of the last parking.
     */
    MarkerOptions mMarker;

    /**
     * Static and keyed by parking name, so it is shared by every instance of this fragment. A
     * second parking with the same name replaces the first, leaving only the later parking's data
     * and marker reachable by name. Both maps are filled together in initializeMap and read by
     * selectParking, selectParkingFromIntent, disableEnterButton and the map click listener.
     */
    static HashMap<String, ParkingDatamodel> mParkingMap = new HashMap<String, ParkingDatamodel>();
    static HashMap<String, Marker> mMarkerMap = new HashMap<String, Marker>();

    /**
     * Replaced by each successful parkings response. The offline writer thread iterates this field
     * when it runs, so it reads whatever list is stored at that moment.
     */
    private ParkingsDatamodel listOfParkings = new ParkingsDatamodel();
    GpsTracker gpsTracker;
    String TAG = "MyAPP";
    private SlidingUpPanelLayout mPanelLayout;

    // LAST SELECTED MARKER
    Marker oldMarker = null;
    private Toolbar mToolbar;
    private Toolbar mToolbarMap;

    private ProgressDialog progressDialog;
    /**
     * Nearest-parking controls: shown while nothing is selected, hidden by selectParking, and
     * shown again by the map click listener and onResume.
     */
    private RelativeLayout mNearestLayout;
    private TextView mNearestButton;
    private ImageView mNearestImage;
    private ScrollView mScrollView;
    /**
     * Floating buttons over the panel. The reservation button's colour and action depend on the
     * selected parking. The entry button is only shown by showEnterBtn. The direct entry button
     * starts navigation for an available parking.
     */
    private FloatingActionButton reservationActionBtn;
    private FloatingActionButton mEntryActionBtn;
    private TextView mSearchTextView;

    CallbackMapsFragment callbackMapsFragment;

    /**
     * Looked up again on each selection. manageFavourite changes its icon from inside its
     * callbacks, so the icon that changes is the one on the most recently selected panel.
     */
    ImageButton favoriteButton;

    /**
     * Id of the favourite car. makeDirectEntry and makeDirectRequestEntry read it again from
     * ParkeyFacade before each request.
     */
    String mCarToUseId;
    FloatingActionButton mDirectEntryActionBtn;



    /**
     * mBtcode and mParking record the arguments of the last showEnterBtn call.
     */
    private String mBtcode;
    private ParkingDatamodel mParking;
    /**
     * Set by selectParking from the tapped parking. Both entry requests send it, so a parking must
     * have been selected first.
     */
    String mParkingId;

    /**
     * Boxed and null until a parking is selected. selectParking sets it to true when it shows the
     * action buttons, and the map click listener sets it to false when it hides them.
     * disableEnterButton re-shows the direct entry button only when it is true.
     */
    private Boolean buttonVisibility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onOptionsItemSelected receives the position action from the menu.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the nearest-parking controls only when no parking panel is open and the static
        // flag does not mark a pending selection.
        if (mPanelLayout != null && mPanelLayout.isPanelHidden() && !isSelectedFromIntent) {
            mNearestLayout.setVisibility(View.VISIBLE);
            mNearestButton.setVisibility(View.VISIBLE);
            mNearestImage.setVisibility(View.VISIBLE);
        }

        // setStatusBarColor exists only from Lollipop onward, so older devices keep the theme
        // colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.blue_status_parkey));
        }

        // Created here only if missing. After onPause the stopped tracker stays in the field, and
        // onResume reuses it rather than building a new one.
        if (gpsTracker == null) {
            gpsTracker = new GpsTracker(getActivity());
        }


        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent. These
        // checks therefore only test whether a matching PendingIntent exists: request code 0 for
        // AlarmReceiver, and codes 1 and 2 for PenaltyAlarmReceiver.
        boolean alarmUp = (PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0,
                new Intent(getActivity(), AlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp) {

        }

        boolean alarmUp1 = (PendingIntent.getBroadcast(getActivity().getApplicationContext(), 1,
                new Intent(getActivity(), PenaltyAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp1) {

        }

        boolean alarmUp2 = (PendingIntent.getBroadcast(getActivity().getApplicationContext(), 2,
                new Intent(getActivity(), PenaltyAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp2) {

        }

        // Without an active reservation, all three alarms (codes 0, 1, 2) are cancelled. (Not
        // getScheduledReservation: it is null more than 80 minutes from the reservation time.)
        if (ParkeyFacade.getInstance().getActiveReservation() == null) {
            // cancelAlarm targets AlarmReceiver and cancelRestAlarm targets PenaltyAlarmReceiver,
            // matching the receiver and request code pairs checked above.
            cancelAlarm(0);
            cancelRestAlarm(1);
            cancelRestAlarm(2);
            return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the fragment is not in the foreground.
        gpsTracker.stopUsingGPS();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Public entry point for the same lookup that the nearest-parking text and image perform. With
     * a usable location it asks the server for parkings near that point; otherwise it shows the
     * tracker's settings alert.
     */
    public void nearestParking() {
        if (gpsTracker.canGetLocation() && gpsTracker.getLocation() != null) {
            getNearestParking(gpsTracker.getLocation());
        }
        else {
            gpsTracker.showSettingsAlert();
        }
    }
    /**
     * Static, so the inflated layout outlives a single fragment instance. onCreateView detaches it
     * from its old parent before replacing it.
     */
    private static View view;

    /**
     * Both are captured in initializeMap's success callback. selectParkingFromIntent refuses to
     * run while either is null, so selection by name only works after the parking list has loaded
     * with at least one parking.
     */
    LayoutInflater mInflater;
    View mView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A fresh tracker is built each time the view is created. The nearest-parking listeners
        // and initializeMap's camera placement read from it.
        gpsTracker = new GpsTracker(getActivity());
        // Inflate the layout for this fragment

        // If we are returning from a configuration change:
        // "view" is still attached to the previous view hierarchy
        // so we need to remove it and re-attach it to the current one
        if (view != null) {
            // A View can have only one parent, so it must be removed from the old container before
            // the fragment returns it for a new one.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // If inflation throws, the catch leaves view holding the previous layout, and the rest
            // of this method works on that layout.
            view = inflater.inflate(R.layout.fragment_maps, container, false);

        } catch (InflateException e) {
            e.printStackTrace();
            /* map is already there, just return view as it is */
        }

        // Must run before initializeMap, which loads nothing while mMap is still null.
        setUpMapIfNeeded(view);

        // Only preloads the car id; both entry methods read getFavoriteCar again before sending a
        // request.
        if (ParkeyFacade.getInstance().getFavoriteCar() != null) {
            mCarToUseId = ParkeyFacade.getInstance().getFavoriteCar().getId();
        }

        mToolbarMap = (Toolbar) view.findViewById(R.id.toolbarMaps);
        mSearchTextView = (TextView) view.findViewById(R.id.toolbarMaps_txt_search);

        mNearestLayout = (RelativeLayout) view.findViewById(R.id.bottomNavigation);
        mNearestButton = (TextView) view.findViewById(R.id.nearestButton);
        mNearestImage = (ImageView) view.findViewById(R.id.directImage);

        // The text and the image run the same check. A location object and canGetLocation are both
        // required; otherwise the settings alert appears instead of a lookup.
        mNearestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gpsTracker.getLocation() != null && gpsTracker.canGetLocation()) {
                    getNearestParking(gpsTracker.getLocation());
                }
                else {
                    gpsTracker.showSettingsAlert();
                }
            }
        });

        mNearestImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gpsTracker.getLocation() != null && gpsTracker.canGetLocation()) {
                    getNearestParking(gpsTracker.getLocation());
                }
                else {
                    gpsTracker.showSettingsAlert();
                }
            }
        });

        // Visible at start because the panel is hidden until selectParking shows it.
        mNearestLayout.setVisibility(View.VISIBLE);
        mNearestButton.setVisibility(View.VISIBLE);
        mNearestImage.setVisibility(View.VISIBLE);

        mDirectEntryActionBtn = (FloatingActionButton) view.findViewById(R.id.direct_entry_actionbtn_map);
        reservationActionBtn = (FloatingActionButton) view.findViewById(R.id.reservation_actionbtn_map);
        mEntryActionBtn = (FloatingActionButton) view.findViewById(R.id.entry_actionbtn_map);

        // The search text view only opens SearchActivity; it does not change any state in this
        // fragment.
        mSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        mScrollView = (ScrollView) view.findViewById(R.id.scroll);
        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbarMap);
        // The map toolbar is the action bar while no panel is open. The anchored and expanded
        // panel listeners below install mToolbar instead, and getView hands mToolbarMap to the
        // host.
        mToolbarMap.setNavigationIcon(getResources().getDrawable(R.drawable.menu_prenotazione));
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setDisplayShowHomeEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setHomeButtonEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setDisplayShowTitleEnabled(false);
        // GET REFERENCE OF PANEL

        mPanelLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        mPanelLayout.setScrollableView(mScrollView, 0);
        // The anchor sits at 0.7 of the slide range; the slide listener's thresholds of 0.69 and
        // 0.71 sit just on either side of this point.
        mPanelLayout.setAnchorPoint(0.7f);
        mPanelLayout.setEnableDragViewTouchEvents(true);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mPanelLayout.setDragView(view.findViewById(R.id.sl2));
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

        // Hidden until selectParking calls showPanel. The map click listener also uses hidePanel
        // to dismiss it.
        mPanelLayout.hidePanel();
        // REFERENCE OF MAP
        initializeMap(view, inflater);

        // PANEL LISTENER
        mPanelLayout
                .setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {

                        // Below the anchor (for example at an offset of 0.5) the detail toolbar is
                        // hidden. Above it (for example at 0.8) the toolbar turns transparent and
                        // the menu is rebuilt. Offsets from 0.69 to 0.71 change neither.
                        if (slideOffset < 0.69f) {
                            mToolbar.setVisibility(View.GONE);
                        }

                        if (slideOffset > 0.71f) {
                            mToolbar.setBackgroundColor(Color.TRANSPARENT);
                            getActivity().invalidateOptionsMenu();

                        }

                        // Undoes what onPanelExpanded did. As soon as the panel moves again, the
                        // details block returns and the top margin goes back to 0.
                        if (view.findViewById(R.id.slidUp_layout_details).getVisibility() == View.GONE) {
                            view.findViewById(R.id.slidUp_layout_details).setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.findViewById(R.id.second_layout_sliding).getLayoutParams();
                            params.setMargins(3, 0, 3, 10);
                            view.findViewById(R.id.second_layout_sliding).setLayoutParams(params);
                        }
                    }

                    @Override
                    public void onPanelExpanded(View panel) {
                        // On full expansion the detail toolbar becomes opaque blue and becomes the
                        // action bar.
                        mToolbar.setBackground(new ColorDrawable(Color.parseColor("#2196F3")));
                        mToolbar.setVisibility(View.VISIBLE);
                        // Copies the parking name shown in the panel header into the toolbar
                        // title.
                        CharSequence parkingName = ((TextView) view.findViewById(R.id.parkingName_txt_slideMap)).getText();
                        ((TextView) view.findViewById(R.id.toolbar_title)).setText(parkingName);

                        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
                        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                        (((ActionBarActivity) getActivity()).getSupportActionBar())
                                .setDisplayHomeAsUpEnabled(true);
                        ((ActionBarActivity) getActivity()).getSupportActionBar()
                                .setDisplayShowTitleEnabled(false);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.findViewById(R.id.second_layout_sliding).getLayoutParams();
                        // The content is pushed down by the toolbar height plus 10 so it starts
                        // below the visible toolbar. For example, a 56-pixel toolbar gives a top
                        // margin of 66.
                        int height = mToolbar.getHeight();

                        params.setMargins(3, height + 10, 3, 10);

                        view.findViewById(R.id.second_layout_sliding).setLayoutParams(params);
                        view.findViewById(R.id.slidUp_layout_details).setVisibility(View.GONE);


                    }

                    @Override
                    public void onPanelCollapsed(View panel) {
                        // Map scrolling is turned back on here because onPanelAnchored turns it
                        // off.
                        mMap.getUiSettings().setScrollGesturesEnabled(true);
                        mToolbar.setVisibility(View.GONE);

                        // Posted so the scroll reset runs after the current layout pass, leaving
                        // the panel content at its top the next time it opens.
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.scrollTo(0, 0);
                            }
                        });
                    }

                    @Override
                    public void onPanelAnchored(View panel) {

                        // While the panel rests at its anchor, scroll gestures on the map are
                        // disabled, so the map does not move under the panel.
                        mMap.getUiSettings().setScrollGesturesEnabled(false);
                        mToolbar.setVisibility(View.VISIBLE);
                        // At the anchor the toolbar is transparent with an empty title, so only
                        // the back navigation icon shows.
                        mToolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        ((TextView) view.findViewById(R.id.toolbar_title)).setText("");

                        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);

                        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));

                        (((ActionBarActivity) getActivity()).getSupportActionBar())
                                .setDisplayHomeAsUpEnabled(true);
                        ((ActionBarActivity) getActivity()).getSupportActionBar()
                                .setDisplayShowTitleEnabled(false);
                        // Rebuilds the options menu for the action bar set just above.
                        getActivity().invalidateOptionsMenu();
                    }

                    @Override
                    public void onPanelHidden(View panel) {
                        Log.i(TAG, "onPanelHidden");
                    }
                });

        // Hands the panel and map toolbar to the host once both exist; the call is skipped when
        // the host's field was null at onAttach.
        if (callbackMapsFragment != null) {
            callbackMapsFragment.getView(mPanelLayout, mToolbarMap);
        }
        return view;
    }

    // MOVE TO USER POSITION
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        // Only the position action is handled here; other items go to the superclass, which
        // returns false for items it does not handle.
        switch (item.getItemId()) {
            case R.id.action_postion:
                moveToUserLocation();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be StartActivity. The callback is read once at attach
        // time, so a later change to the host's field is not seen here.
        callbackMapsFragment = ((StartActivity) getActivity()).callbackMapsFragment;
    }

    // GET ALL PARKINGS
    private void initializeMap(final View view, final LayoutInflater inflater) {

        // Without a map nothing is loaded and no map listeners are set, so markers and selection
        // stay unavailable for this view.
        if (mMap != null) {
            // The request is asynchronous and everything below runs in its callback, including the
            // camera move. The camera stays where it was until the parking list arrives.
            ParkeyFacade.getInstance().parkingsGet(new ResponseCallback<ParkingsDatamodel>() {
                @Override
                public void requestCallback(boolean success, ParkingsDatamodel responseObject) {
                    if (success) {
                        listOfParkings = responseObject;
                        // Both offline tables are emptied before the thread below writes the new
                        // list, so each successful load replaces their contents rather than adding
                        // to them.
                        final ParkingOfflineDataSource parkingOfflineDataSource = new ParkingOfflineDataSource(getActivity());
                        final PriceOfflineDataSource priceOfflineDataSource = new PriceOfflineDataSource(getActivity());

                        // Both sources are opened in one try, so an exception from the parking
                        // source also skips opening the price source; the exception is only
                        // printed.
                        try {
                            parkingOfflineDataSource.open();
                            parkingOfflineDataSource.deleteAllParkings();

                            priceOfflineDataSource.open();
                            priceOfflineDataSource.deleteAllPrices();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        // Latitude and longitude arrive as strings and are parsed with
                        // Double.parseDouble. A non-numeric value throws NumberFormatException,
                        // which ends the loop at that parking.
                        for (final ParkingDatamodel parking : listOfParkings.getParkings()) {

                            mParkingMap.put(parking.getName(), parking);
                            mMarker = new MarkerOptions()
                                    .position(new LatLng(Double.parseDouble(parking.getLatitude()), Double.parseDouble(parking.getLongitude())))
                                    .title(parking.getName());

                            // Small blue pins mark available parkings and small gray ones
                            // unavailable parkings. selectParking swaps in the big pin, and every
                            // deselect path restores the small pin by the same availability rule.
                            if (parking.getAvailability()) {
                                mMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_small_blue));
                            }
                            else {
                                mMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_small_gray));
                            }

                            // The Marker returned by addMarker is the object that later icon
                            // changes act on, so it is the one stored by name.
                            mMarkerMap.put(parking.getName(), mMap.addMarker(mMarker));
                            // Stored for selectParkingFromIntent, which has no view or inflater of
                            // its own.
                            mView = view;
                            mInflater = inflater;

                            // The listener is set again for each parking, and every copy does the
                            // same thing. Each marker tap goes to selectParking, whose true result
                            // tells the map the tap was consumed, so the default info window and
                            // camera move do not happen. With an empty list no marker listener is
                            // set.
                            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    return selectParking(marker, view, inflater);
                                }
                            });
                        }

                        // Fallback camera target at zoom 5, used when no GPS fix is usable.
                        LatLng initialLocation = new LatLng(42.609395, 11.480283);
                        int initialZoom = 5;

                        // All three conditions must hold: a location object, canGetLocation, and
                        // GPS itself enabled. When they do, the camera centres on the user at zoom
                        // 16; a fix with GPS disabled still uses the fallback view.
                        if (gpsTracker.getLocation() != null && gpsTracker.canGetLocation() && gpsTracker.isGPSEnabled() ) {
                            initialLocation = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                            initialZoom = 16;
                        }

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(initialLocation)
                                .zoom(initialZoom)
                                .build();

                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        // The writes to the offline tables run on a separate thread. Only parkings
                        // whose getAccess is true are stored, each with all of its prices.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                for (ParkingDatamodel parking : listOfParkings.getParkings()) {
                                    if (parking.getAccess()) {

                                        parkingOfflineDataSource.createParkingOffline(
                                                parking);

                                        for (Price price : parking.getPrice()) {

                                            priceOfflineDataSource.createPriceOffline(price);
                                        }
                                    }
                                }
                            }
                        };

                        t.start();
                    }
                    else {
                        // A failed request leaves any markers and map entries from an earlier load
                        // in place and only shows the connection alert.
                        CommonUtilities.showConnectionAlert(getActivity(), false);
                    }
                }
            });

            // Tapping empty map closes the selection: the panel hides, the previous pin returns to
            // its small icon, the action buttons disappear, and the nearest-parking controls
            // return.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {

                    if (mPanelLayout != null) {
                        mPanelLayout.hidePanel();
                    }

                    if (oldMarker != null && mParkingMap.get(oldMarker.getTitle()) != null) {
                        if(mParkingMap.get(oldMarker.getTitle()).getAvailability()) {
                            oldMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_small_blue));
                        }
                        else {
                            oldMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_small_gray));
                        }
                    }

                    // mView is only set after a successful load; before that, the buttons and
                    // nearest controls are left unchanged.
                    if (mView != null) {

                        if (reservationActionBtn != null) {
                            reservationActionBtn.setVisibility(View.INVISIBLE);
                            buttonVisibility = false;
                        }

                        if (mDirectEntryActionBtn != null) {
                            mDirectEntryActionBtn.setVisibility(View.INVISIBLE);
                        }

                        if (mEntryActionBtn != null) {
                            mEntryActionBtn.setVisibility(View.INVISIBLE);
                        }

                        mNearestLayout.setVisibility(View.VISIBLE);
                        mNearestButton.setVisibility(View.VISIBLE);
                        mNearestImage.setVisibility(View.VISIBLE);

                    }

                }
            });

        }
    }

    /**
     * Fill nearest list
     */
    private void fillParkingNear(ParkingDatamodel parking, TextView near1, TextView near2) {
        // Fills only the first two nearby names. Names beyond two are ignored, and with fewer than
        // two (or a null list) the remaining fields stay empty.
        int i = 0;
        List<Near> nears = parking.getNear();
        // Both fields are cleared first so names from the previously selected parking do not
        // remain.
        near1.setText("");
        near2.setText("");

        if (nears != null) {
            for (Near n : nears) {
                i++;

                if (i == 1)
                    near1.setText(n.getName());

                if (i == 2)
                    near2.setText(n.getName());
            }
        }
    }

    /**
     * Looks up the MapFragment first among the child fragments. If that lookup hits a null, it
     * tries the host's fragment manager instead. Any failure in the second lookup leaves mMap
     * null, and the method does nothing once mMap is set.
     */
    private void setUpMapIfNeeded(View view) {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            try {
                mMap = ((com.google.android.gms.maps.MapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map)).getMap();

            } catch (NullPointerException e) {
                try {
                    mMap = ((com.google.android.gms.maps.MapFragment) getFragmentManager()
                            .findFragmentById(R.id.map)).getMap();

                } catch (Exception e2) {
                    // do nothing yet
                }
            }
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // Zoom buttons are hidden, and the my-location layer is enabled, which needs
                // location permission at runtime.
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Fill rates list
     */
    private void fillParkingRateList(LayoutInflater inflater, ParkingDatamodel parking, LinearLayout ratesLayout) {

        // Counts rows so that the last one can drop its divider. For example, with 3 prices the
        // counter runs 0, 1, 2, and only the row at 2 (size minus 1) hides endLine.
        int counter = 0;
        // Old rows are removed because the same container is reused for every selected parking.
        ratesLayout.removeAllViews();

        List<Price> prices = parking.getPrice();

        if (prices != null) {
            for (Price p : prices) {

                // Each row is inflated from its own layout resource and then added to ratesLayout
                // below.
                LinearLayout rateLayout = (LinearLayout) inflater.inflate(R.layout.layout_rate_item, null, true).findViewById(R.id.rateItemLayout);
                View endLine = rateLayout.findViewById(R.id.endLine);
                TextView price = (TextView) rateLayout.findViewById(R.id.rateItemPriceTextView);
                TextView time = (TextView) rateLayout.findViewById(R.id.rateItemTimeTextView);
                // The amount is converted to float before AmountUtil formats it.
                price.setText(AmountUtil.formatAmount(p.getValue().floatValue()));

                // Price type ids 25 and 26 are shown with the day and week strings. Any other id
                // is shown as the number followed by "a"; for example, 3 becomes "3a".
                if (String.valueOf(p.getPriceTypeId()).equals("25")) {
                    time.setText(R.string.day);
                }
                else if(String.valueOf(p.getPriceTypeId()).equals("26")) {
                    time.setText(R.string.week);
                }
                else {
                    time.setText(String.format("%da", p.getPriceTypeId()));
                }

                if (counter == prices.size() - 1) {
                    endLine.setVisibility(View.INVISIBLE);
                }

                ratesLayout.addView(rateLayout);
                counter++;
            }
        }
    }

    // ADD OR DELETE FAVOURITE PARKING
    public void manageFavourite(boolean isFavourite, final ParkingDatamodel parking) {

        // isFavourite is the state before the click: false adds the parking and true removes it.
        // After an ok answer, loginNotify reloads the user so that later isFavorite checks see the
        // change. Every callback branch dismisses progressDialog, so it must already be showing,
        // as the favourite button's listener ensures.
        if (!isFavourite) {
            ParkeyFacade.getInstance().favoriteParkingAdd(parking.getId(), new ResponseCallback<ResponseDatamodel>() {
                @Override
                public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                    if (success) {
                        // A successful call with a non-ok code only dismisses the dialog and
                        // leaves the icon unchanged.
                        if (responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                            favoriteButton.setBackgroundResource(R.drawable.ic_favourite_active);
                            // UPDATE USER WITH NEW PARKING
                            ParkeyFacade.getInstance().loginNotify(false, new ResponseCallback<UserDatamodel>() {
                                @Override
                                public void requestCallback(boolean success, UserDatamodel responseObject) {
                                    if (success) {
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                        // In the add path a failed user refresh is only logged;
                                        // the delete path shows the connection alert instead.
                                        Log.d(MapsFragment.this.TAG, "error login: " + responseObject.getResponseMessage());
                                    }
                                }
                            });
                        }
                        else {
                            progressDialog.dismiss();
                        }
                    }
                    else {
                        progressDialog.dismiss();
                        CommonUtilities.showConnectionAlert(MapsFragment.this.getActivity(), false);
                    }
                }
            });
        }
        else { // DELETE FAVOURITE PARKING

            ParkeyFacade.getInstance().favoriteParkingDelete(parking.getId(), new ResponseCallback<ResponseDatamodel>() {
                @Override
                public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                    if (success) {
                        if (responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                            favoriteButton.setBackgroundResource(R.drawable.ic_favourite);

                            ParkeyFacade.getInstance().loginNotify(false, new ResponseCallback<UserDatamodel>() {
                                @Override
                                public void requestCallback(boolean success, UserDatamodel responseObject) {
                                    if (success) {
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                        CommonUtilities.showConnectionAlert(MapsFragment.this.getActivity(), false);
                                    }
                                }
                            });
                        }
                        else {
                            progressDialog.dismiss();
                        }
                    }
                    else {
                        progressDialog.dismiss();
                        CommonUtilities.showConnectionAlert(MapsFragment.this.getActivity(), false);
                    }
                }
            });
        }
    }

    /**
     * Delegates to ParkeyFacade. The result decides the reservation button's colour and action in
     * selectParking and the reserve text's path in the panel.
     */
    private boolean canReserve()
    {
        return ParkeyFacade.getInstance().canDoReservation();
    }

    /**
     * Delegates to ParkeyFacade. Every panel action checks this first and, when it is false, shows
     * the alert that leads to UserProfileMainActivity.
     */
    private boolean canDoParking() {

        return ParkeyFacade.getInstance().canMakeParking();
    }

    private void moveToUserLocation() {
        // Asks for the best provider without requiring it to be enabled, then falls back to the
        // network provider's last fix. If neither has a fix, the camera does not move.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, false);

        Location location = locationManager.getLastKnownLocation(bestProvider);
        if (location != null) {

            // The camera is first sent to zoom 13 and then to zoom 17 on the same point, so the
            // final target is zoom 17.
            CameraUpdate center =
                    CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13);
            mMap.animateCamera(center);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(17)
                    .build();

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        else {
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (networkLocation != null) {
                CameraUpdate center =
                        CameraUpdateFactory.newLatLngZoom(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()), 13);
                mMap.animateCamera(center);

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()))
                        .zoom(17)
                        .build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Selects the first parking marked available, in the order the server returns them, by passing
     * its name to selectParkingFromIntent. If none is available, nothing is selected and no
     * message appears. A failed request or a null list shows the connection alert.
     */
    private void getNearestParking(Location location) {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        ParkeyFacade.getInstance().parkingsWithLatitudeLongitude(latitude, longitude, new ResponseCallback<ParkingsDatamodel>() {
            @Override
            public void requestCallback(boolean success, ParkingsDatamodel responseObject) {
                if (success && responseObject.getParkings() != null) {
                    List<ParkingDatamodel> parkings = responseObject.getParkings();

                    for (int i = 0; i < parkings.size(); i++) {
                        if (parkings.get(i).getAvailability()) {
                            // Selection by name needs the parking to be in mParkingMap and
                            // mMarkerMap, that is, part of the list loaded by initializeMap.
                            selectParkingFromIntent(parkings.get(i).getName());
                            break;
                        }
                    }
                }
                else {
                    CommonUtilities.showConnectionAlert(getActivity(), false);
                }
            }
        });
    }

    /**
     * Fills the sliding panel for the parking behind the tapped marker and sets the action buttons
     * for that parking's state. It returns true so the map treats the tap as handled. It also
     * stores mParkingId and oldMarker, which the entry requests and the deselect paths read.
     */
    public boolean selectParking(Marker marker, final View view, final LayoutInflater inflater) {

        // The nearest-parking bar gives way to the panel shown next.
        view.findViewById(R.id.bottomNavigation).setVisibility(View.GONE);
        marker.hideInfoWindow();
        mPanelLayout.showPanel();

        // RESET THE ICON OF THE PREVIOUS MARKER
        if (oldMarker != null) {

            // Only a marker with a different title has its icon reset. The else branch returns at
            // once, leaving the panel and buttons as they are.
            if (oldMarker.getTitle() != marker.getTitle()) {

                if (mParkingMap.get(oldMarker.getTitle()) != null) {

                    if (mParkingMap.get(oldMarker.getTitle()).getAvailability()) {
                        oldMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_small_blue));
                    }
                    else {
                        oldMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_small_gray));
                    }
                }
            }
            else {
                return true;
            }
        }

        ParkingDatamodel clickedParking = null;

        // GET NEW MARKER FOR BIG BUBBLE
        if (mParkingMap.get(marker.getTitle()) != null) {
            // The marker title is the key into mParkingMap, so the title set in initializeMap must
            // match the parking name.
            clickedParking = mParkingMap.get(marker.getTitle());
            mParkingId = clickedParking.getId();

            if (clickedParking.getAvailability()) {

                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_big_blue));
            }
            else {

                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_gray));
            }
        }

        // A final copy so the click listeners created below can reach the parking.
        final ParkingDatamodel finalClickedParking = clickedParking;
        // The button states below depend on availability, on canReserve, and on whether the active
        // reservation belongs to this parking. Available and reservable gives a blue reserve
        // action. Otherwise, an active reservation here gives orange and opens
        // ReservationActiveActivity. Every other case gives gray with an informational dialog.
        ReservationDatamodel activeReservation = ParkeyFacade.getInstance().getActiveReservation();

        if (clickedParking.getAvailability()) {

            reservationActionBtn.setEnabled(true);

            if (canReserve()) {
                reservationActionBtn.setColorNormalResId(R.color.blue_parkey);
                reservationActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Even with reserving allowed, the reserve callback only runs when
                        // canDoParking is also true.
                        if (canDoParking()) {
                            callbackMapsFragment.reserve(finalClickedParking);
                        }
                        else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // The dialog is not cancelable, so OK is the only way out, and it
                            // opens the profile screen.
                            builder.setCancelable(false);
                            builder.setTitle(getString(R.string.alert_register));
                            builder.setMessage(getString(R.string.alert_profilo));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
            }
            else if (activeReservation != null && activeReservation.getParking().getId().equalsIgnoreCase(clickedParking.getParking().getId())) {
                reservationActionBtn.setColorNormalResId(R.color.orange_parkey);
                reservationActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getActivity(), ReservationActiveActivity.class);
                        startActivity(intent);
                    }
                });
            }
            else {
                reservationActionBtn.setColorNormalResId(R.color.gray_parkey);
                reservationActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canDoParking()) {
                            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                    .customView(R.layout.dialog_cannot_reserve, true)
                                    .build();

                            View view = dialog.getCustomView();

                            view.findViewById(R.id.dialog_btn_action).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(false);
                            builder.setTitle(getString(R.string.alert_register));
                            builder.setMessage(getString(R.string.alert_profilo));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
            }

            // For an available parking, this button starts navigation from the GPS position to the
            // parking's stored coordinates.
            mDirectEntryActionBtn.setColorNormalResId(R.color.blue_parkey_dark);
            mDirectEntryActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canDoParking()) {

                        if (gpsTracker.getLocation() != null && gpsTracker.canGetLocation()) {
                            Log.d("NAVIGATION","YEAH !");
                            // saddr and daddr carry the start and destination as
                            // latitude,longitude. setClassName sends the intent straight to the
                            // Google Maps app, which therefore must be installed for startActivity
                            // to succeed.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr="+gpsTracker.getLatitude()+","+gpsTracker.getLongitude()+"&daddr="+finalClickedParking.getLatitude()+","+finalClickedParking.getLongitude()));

                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            startActivity(intent);
                        }
                        else {
                            gpsTracker.showSettingsAlert();
                        }
                    }
                    else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.alert_register));
                        builder.setMessage(getString(R.string.alert_profilo));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // The entry button belongs to showEnterBtn, so a plain selection hides it and shows
            // the other two buttons.
            mEntryActionBtn.setVisibility(View.INVISIBLE);
            mDirectEntryActionBtn.setVisibility(View.VISIBLE);
            reservationActionBtn.setVisibility(View.VISIBLE);
            buttonVisibility = true;
        }
        else {

            // For a full parking, even a user who can reserve gets a gray button whose action only
            // shows the parking-full dialog.
            if (canReserve()) {

                reservationActionBtn.setColorNormalResId(R.color.gray_parkey);
                reservationActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (canDoParking()) {
                            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                    .customView(R.layout.dialog_parking_full, true)
                                    .build();

                            View view = dialog.getCustomView();

                            view.findViewById(R.id.dialog_btn_action).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(false);
                            builder.setTitle(getString(R.string.alert_register));
                            builder.setMessage(getString(R.string.alert_profilo));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
            }
            else {
                // Without the right to reserve, the orange state still appears when the active
                // reservation is at this parking, as in the available branch.
                if (activeReservation != null && activeReservation.getParking().getId().equalsIgnoreCase(clickedParking.getParking().getId())) {

                    reservationActionBtn.setColorNormalResId(R.color.orange_parkey);
                    reservationActionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), ReservationActiveActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                else {

                    reservationActionBtn.setColorNormalResId(R.color.gray_parkey);
                    reservationActionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (canDoParking()) {
                                final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                        .customView(R.layout.dialog_parking_full, true)
                                        .build();

                                View view = dialog.getCustomView();

                                view.findViewById(R.id.dialog_btn_action).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                builder.setTitle(getString(R.string.alert_register));
                                builder.setMessage(getString(R.string.alert_profilo));
                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
                }
            }

            // Navigation is not offered for a full parking; the button is gray and shows the same
            // parking-full dialog.
            mDirectEntryActionBtn.setColorNormalResId(R.color.gray_parkey);
            mDirectEntryActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canDoParking()) {
                        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .customView(R.layout.dialog_parking_full, true)
                                .build();

                        View view = dialog.getCustomView();

                        view.findViewById(R.id.dialog_btn_action).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.alert_register));
                        builder.setMessage(getString(R.string.alert_profilo));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            mDirectEntryActionBtn.setVisibility(View.VISIBLE);
            mEntryActionBtn.setVisibility(View.INVISIBLE);
            reservationActionBtn.setVisibility(View.VISIBLE);
            buttonVisibility = true;
        }

        ((TextView) view.findViewById(R.id.parkingName_txt_slideMap)).setText(CommonUtilities.formatAndCaptilaseString(clickedParking.getName()));
        ((TextView) view.findViewById(R.id.parkingAddress_txt_slideMap)).setText(CommonUtilities.formatAndCaptilaseString(clickedParking.getAddress() + ", " + clickedParking.getCity()));

        // PARKING IS IN FAVOURITES
        favoriteButton = (ImageButton) view.findViewById(R.id.favorite_btn_slideMap);

        // The icon shows the favourite state at selection time. The click listener asks isFavorite
        // again at click time, so it acts on the state left by any earlier toggle.
        if(ParkeyFacade.getInstance().isFavorite(clickedParking)) {
            favoriteButton.setBackgroundResource(R.drawable.ic_favourite_active);
        }
        else {
            favoriteButton.setBackgroundResource(R.drawable.ic_favourite);
        }

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ProgressDialog.show displays the dialog, and manageFavourite dismisses it when
                // its request finishes.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading), true);
                progressDialog.show();
                manageFavourite(ParkeyFacade.getInstance().isFavorite(finalClickedParking), finalClickedParking);
            }
        });

        // CHECK IF PARKING IS AREA C
        ImageView areaC = (ImageView) view.findViewById(R.id.area_c);

        // The Area C badge uses INVISIBLE rather than GONE, so it keeps its space in the layout.
        if(clickedParking.getAreaC()) {
            areaC.setVisibility(View.VISIBLE);
        }
        else {
            areaC.setVisibility(View.INVISIBLE);
        }
        ((TextView) view.findViewById(R.id.opening_txt_slideMap)).setText(finalClickedParking.getTimeString());

        // For a parking that is not manned, the typology label is shown with the outside icon.
        // Otherwise it gets the deselected icon and the hidden text, and its visibility is left as
        // it was.
        if(!clickedParking.getManned()) {
            view.findViewById(R.id.typology_txtBtn_slideMap).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.typology_txtBtn_slideMap)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_outside), null, null);
        }
        else {
            ((TextView) view.findViewById(R.id.typology_txtBtn_slideMap)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_outside_deselect), null, null);
            ((TextView) view.findViewById(R.id.typology_txtBtn_slideMap)).setText(getString(R.string.hidden));
        }

        // The panel's reserve text checks in a different order: canDoParking, then availability,
        // then canReserve. A full parking therefore shows the parking-full dialog even when
        // reserving is allowed.
        view.findViewById(R.id.reserve_txtBtn_slideMap).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (canDoParking()) {
                    if (finalClickedParking.getAvailability()) {
                        if (canReserve()) {
                            callbackMapsFragment.reserve(finalClickedParking);
                        }
                        else {
                            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                    .customView(R.layout.dialog_cannot_reserve, true)
                                    .build();

                            View view = dialog.getCustomView();

                            view.findViewById(R.id.dialog_btn_action).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    }
                    else {
                        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .customView(R.layout.dialog_parking_full, true)
                                .build();

                        View view = dialog.getCustomView();

                        view.findViewById(R.id.dialog_btn_action).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.alert_register));
                    builder.setMessage(getString(R.string.alert_profilo));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Rates and nearby names are rebuilt for each selection; both methods clear their targets
        // first.
        fillParkingRateList(inflater, clickedParking, (LinearLayout) view.findViewById(R.id.ratesLayout));
        fillParkingNear(clickedParking, (TextView) view.findViewById(R.id.near1_txt_slideMap), (TextView) view.findViewById(R.id.near2_txt_slideMap));

        view.findViewById(R.id.call_txtBtn_slideMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parking's phone number goes to CommonUtilities.makeCall with the activity as
                // context.
                CommonUtilities.makeCall(finalClickedParking.getPhone(), getActivity());
            }
        });

        // getAccess selects the automatic or manual label here. The same flag picks BLE or manual
        // entry in showEnterBtn and decides which parkings initializeMap stores offline.
        if(clickedParking.getAccess()) {
            ((TextView) view.findViewById(R.id.access_txt_slideMap)).setText(getString(R.string.automatic));
            ((TextView) view.findViewById(R.id.access_txt_slideMap)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_automatic_parking), null, null, null);
        }
        else {
            ((TextView) view.findViewById(R.id.access_txt_slideMap)).setText(getString(R.string.manual));
            ((TextView) view.findViewById(R.id.access_txt_slideMap)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_manual_parking), null, null, null);
        }

        // SHOW GPL FUEL
        if(clickedParking.getAcceptGpl()) {
            // The GPL icon shows only for parkings that accept GPL; INVISIBLE keeps the row
            // spacing.
            view.findViewById(R.id.fuel_txtBtn_slideMap).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.fuel_txtBtn_slideMap)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_gpl), null, null);
        }
        else {
            view.findViewById(R.id.fuel_txtBtn_slideMap).setVisibility(View.INVISIBLE);
        }

        // The nearest-parking controls stay hidden while a parking is selected; onResume and the
        // map click listener show them again.
        if (mNearestLayout != null) {
            mNearestLayout.setVisibility(View.INVISIBLE);
            mNearestButton.setVisibility(View.INVISIBLE);
            mNearestImage.setVisibility(View.INVISIBLE);
        }

        // NEW MARKER SELECTED
        oldMarker = marker;
        // Centres the camera on the marker at the current zoom; selectParkingFromIntent follows
        // this with its own move to zoom 16.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

        return true;
    }

    // SELECT PARKING BY NAME
    public void selectParkingFromIntent(String parkingName) {
        // Both checks cover a call made before initializeMap has loaded at least one parking,
        // which is the point at which mView and mInflater are set.
        if (mView == null) {
            Log.e(TAG, "ILLEGAL STATEMENT view is null");
            return;
        }

        if (mInflater == null) {
            Log.e(TAG, "ILLEGAL STATEMENT inflater is null");
            return;
        }

        // parkingName must be a name from the loaded list, because both the marker lookup and the
        // parking lookup below use it directly.
        Marker m = mMarkerMap.get(parkingName);
        selectParking(m, mView, mInflater);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(Double.valueOf(mParkingMap.get(parkingName).getLatitude()),
                        Double.valueOf(mParkingMap.get(parkingName).getLongitude())))
                .zoom(16)
                .build();

        // Final camera move to the parking's stored coordinates, parsed with Double.valueOf, at
        // zoom 16.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Shows the entry button for a given parking, selecting that parking first. For an available
     * parking, a click sends btCode to the host when access is automatic; otherwise it blocks
     * touches and requests manual entry. For an unavailable parking, only the button colour
     * changes to gray.
     */
    public void showEnterBtn(final String btCode, final ParkingDatamodel parking) {

        if (mEntryActionBtn != null) {
            if (parking.getAccess()) {
                mEntryActionBtn.setIcon(R.drawable.ic_enter_automatic);
            }
            else {
                mEntryActionBtn.setIcon(R.drawable.ic_enter_manual);
            }

            mBtcode = btCode;
            mParking = parking;

            // Selecting first matters: selectParking sets mParkingId, which makeDirectRequestEntry
            // sends. It also hides mEntryActionBtn, so the button is made visible only after this
            // call.
            selectParkingFromIntent(parking.getName());
            mPanelLayout.showPanel();
            mEntryActionBtn.setVisibility(View.VISIBLE);
            mDirectEntryActionBtn.setVisibility(View.INVISIBLE);
            // ENTER BUTTON, BLE OR MANUAL
            if (parking.getAvailability()) {
                mEntryActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canDoParking()) {
                            StartActivity activity = (StartActivity) getActivity();
                            // mShowButtons is a field on the host; it is set before either entry
                            // path starts.
                            activity.mShowButtons = true;

                            if (parking.getAccess()) {
                                callbackMapsFragment.directEntryBleAction(btCode);

                            }
                            else {
                                // FLAG_NOT_TOUCHABLE blocks touches on the whole window while the
                                // manual entry request is in flight; makeDirectRequestEntry clears
                                // it when the request fails.
                                getActivity().getWindow().setFlags(
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                makeDirectRequestEntry();
                            }
                        }
                        else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(false);
                            builder.setTitle(getString(R.string.alert_register));
                            builder.setMessage(getString(R.string.alert_profilo));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
            }
            else {
                // The entry button stays visible, only recoloured gray.
                mEntryActionBtn.setColorNormalResId(R.color.gray_parkey);
            }
        }
    }

    /**
     * Undoes the visual state of a selection after an entry. The previous pin returns to its small
     * icon, the direct entry button comes back only if selectParking last showed the action
     * buttons, and the entry button is hidden.
     */
    public void disableEnterButton() {
        if (oldMarker != null && mParkingMap.get(oldMarker.getTitle()) != null) {
            if(mParkingMap.get(oldMarker.getTitle()).getAvailability()) {
                oldMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_small_blue));
            }
            else {
                oldMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_small_gray));
            }
        }

        if (mView != null) {
            if (mDirectEntryActionBtn != null && buttonVisibility) {
                mDirectEntryActionBtn.setVisibility(View.VISIBLE);
            }

            if (mEntryActionBtn != null) {
                mEntryActionBtn.setVisibility(View.INVISIBLE);
            }
        }
    }



    /**
     * Sends a direct entry for the favourite car at mParkingId, the parking last chosen through
     * selectParking. getFavoriteCar must return a car here, because its id is read directly.
     */
    public void makeDirectEntry() {
        isSelectedFromIntent = false;
        mCarToUseId = ParkeyFacade.getInstance().getFavoriteCar().getId();

        ParkeyFacade.getInstance().directEntryCallback(mCarToUseId, mParkingId, new ResponseCallback<ResponseDatamodel>() {

            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject, FacadeError ex) {
                // This override takes the FacadeError argument and first passes all three
                // arguments to the base callback.
                super.requestCallback(success, responseObject, ex);

                ((StartActivity) getActivity()).setRootLayoutEnabled(true);
                if (success) {
                    Log.d(TAG, responseObject.getResponseCode());
                    String responseCode = responseObject.getResponseCode();

                    // Only a non-null ok code counts as success. Any other code, or a failed
                    // request, shows the connection alert, and every path hides the host's
                    // progress bar.
                    if (responseCode != null && responseCode.equalsIgnoreCase("ok")) {
                        ((StartActivity) getActivity()).setCustomProgressBarVisibility(false);
                        // After an ok response, disableEnterButton hides the entry button and
                        // returns the selected pin to its small icon.
                        disableEnterButton();
                    }
                    else {
                        CommonUtilities.showConnectionAlert(MapsFragment.this.getActivity(), false);
                        ((StartActivity) getActivity()).setCustomProgressBarVisibility(false);
                    }
                }
                else {
                    CommonUtilities.showConnectionAlert(MapsFragment.this.getActivity(), false);
                    ((StartActivity) getActivity()).setCustomProgressBarVisibility(false);
                }
            }
        });

    }

    /**
     * Requests entry for the scheduled reservation if there is one, and otherwise with
     * reservationId "0". On an ok answer, the new reservation's id goes to the host's manual entry
     * callback.
     */
    private void makeDirectRequestEntry() {
        String reservationId = "0";

        if(ParkeyFacade.getInstance().getScheduledReservation() != null) {
            reservationId = ParkeyFacade.getInstance().getScheduledReservation().getId();
        }
        isSelectedFromIntent = false;
        mCarToUseId = ParkeyFacade.getInstance().getFavoriteCar().getId();
        // mParkingId must already be set by a selection, which showEnterBtn does before its click
        // can reach this method.
        ParkeyFacade.getInstance().requestEntry(reservationId, mCarToUseId, mParkingId, new ResponseCallback<ReservationDatamodel>() {

            @Override
            public void requestCallback(boolean success, ReservationDatamodel responseObject) {
                if (success) {
                    // A null response object or a non-ok code does nothing in this branch.
                    if (responseObject != null && responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                        callbackMapsFragment.directEntryManualAction(responseObject.getReservation().getId());
                    }
                }
                else {
                    // A failed request both shows the entry error toast and the connection alert.
                    Toast.makeText(getActivity(), getString(R.string.entry_error), Toast.LENGTH_LONG).show();
                    CommonUtilities.showConnectionAlert(MapsFragment.this.getActivity(), false);
                    // Restores the touch input that the click in showEnterBtn blocked before
                    // calling this method.
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        });
    }

    /**
     * Rebuilds a PendingIntent with the same receiver class and request code as the scheduled
     * alarm. AlarmManager.cancel matches on those, so the alarm set with that code is removed.
     */
    public void cancelAlarm(int id) {
        Intent myIntent = new Intent(getActivity(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), id, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Works like cancelAlarm but for PenaltyAlarmReceiver; onResume cancels request codes 1 and 2
     * through it.
     */
    public void cancelRestAlarm(int id) {
        Intent myIntent = new Intent(getActivity(), PenaltyAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), id, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
