/*
 * Main screen that picks the content of R.id.mainLayout from the facade's state: a parked view, an
 * exit view for a paid or pending-exit reservation, or the map. It also runs a Bluetooth LE scan
 * whose callback matches device names against the parkings' peripherals and signal thresholds,
 * then reveals an enter or exit button on the current fragment. The callback objects built in
 * configureActivity connect through the shared BluetoothHelper and, when that ends, hand the
 * result back to the fragment on the UI thread. mIsFirstTime lets the enter button appear once per
 * matching beacon until lifecycle calls, new intents, fragment attaches or the six-second timeout
 * reset it.
 */
package parkey.sma.com.parkey.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.bluetooth.BluetoothHelper;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.Peripheral;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.datamodel.VersionDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.fragment.ExitFragment;
import parkey.sma.com.parkey.fragment.MapsFragment;
import parkey.sma.com.parkey.fragment.NavigationDrawerFragment;
import parkey.sma.com.parkey.fragment.ParkedFragment;
import parkey.sma.com.parkey.fragment.RequestEntryDialog;
import parkey.sma.com.parkey.fragment.RequestExitDialog;
import parkey.sma.com.parkey.fragment.ReserveFragment;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;
import parkey.sma.com.parkey.slidepanel.SlidingUpPanelLayout;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class StartActivity extends ActionBarActivity {

    /**
     * True while the map is the main content; reserve sets it false, onBackPressed sets it back to
     * true, and both menu methods only inflate a menu while it is true.
     */
    public boolean mIsMapMain = true;
    /**
     * Assigned by configureActivity only in the map branch; it keeps its last value when another
     * branch runs.
     */
    public MapsFragment.CallbackMapsFragment callbackMapsFragment;
    /**
     * Assigned by configureActivity in the paid and pending-exit branches, each time with a new
     * object that holds the same button handling.
     */
    public ExitFragment.CallbackExitFragment callbackExitFragment;
    public RequestExitDialog mExitDialogFragment;
    public RequestEntryDialog mRequestdialogFragment;
    /**
     * Set by comparePeripheral to the peripheral whose btcode matched the last scanned name.
     */
    Peripheral peripheral;
    Menu menu;
    private BluetoothDevice mCurrentDevice;
    private byte[] mScanRecord;
    private boolean mDiscovered;
    private BluetoothHelper mBluetoothHelper;
    private Handler mHandler;
    /**
     * Time in milliseconds of the last back press at the root. It is static, so it is shared by
     * every instance, and it starts at 0, so the first root press always shows the toast.
     */
    private static long back_pressed;
    NavigationDrawerFragment drawerFragment;
    private BroadcastReceiver didLoginReceiver;

    private String carToUseId;
    private ReservationDatamodel mActiveReservation;
    private ReservationDatamodel mReservationCurrent;
    private ParkingDatamodel mParkingNavigateTo;
    private Toolbar mToolbar = null;
    private Toolbar mToolbarMap;
    private SearchView mSearchView;
    private SlidingUpPanelLayout mPanelLayout;
    private FrameLayout mRootLayout;
    private ProgressBar mProgressBar;
    private final String TAG = StartActivity.class.getSimpleName();
    /**
     * Last scanned device name, cut to its final 12 characters; comparePeripheral reads it, so it
     * must be set by the scan callback first.
     */
    private String detectedBtcode = null;
    private BroadcastReceiver mReceiver;
    /**
     * Gate for the enter button: while true the next matching entry beacon shows the button and
     * sets it false. Lifecycle calls, new intents, attaches, configureActivity and the timeout set
     * it back to true.
     */
    private boolean mIsFirstTime = true;
    /**
     * Set by onNewIntent and cleared by the next onResume, so that resume skips its own reset of
     * mIsFirstTime.
     */
    private boolean mIsFromIntent = false;
    private boolean mIsFromIntentReservation = false;
    private boolean isProfileComplete = false;
    /**
     * Working copy of the facade's parking list; the scan callback clears and refills it on every
     * accepted result in the map state.
     */
    private List<ParkingDatamodel> mAllParkings;
    /**
     * Static flag read by mConnection: while it is true the timeout leaves the enter button and
     * the registered device in place.
     */
    public static boolean mShowButtons = false;

    // Hides the enter button again when no entry was confirmed in time
    private Runnable mConnection = new Runnable() {
        @Override
        public void run() {
            Log.d("CZAS", "jestem w mConnection: " + mShowButtons);
            // Disabling the button and setting mIsFirstTime back to true lets the next matching
            // scan show the button again. Clearing the helper's device drops the beacon that was
            // picked.
            if (!mShowButtons) {
                Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
                if (f instanceof MapsFragment) {
                    MapsFragment.isSelectedFromIntent = false;
                    ((MapsFragment) f).disableEnterButton();
                    mIsFirstTime = true;
                }
                if (mBluetoothHelper != null) {
                    mBluetoothHelper.setBluetoothDevice(null);
                }
            }
        }
    };
    /**
     * Scan results are handled through runOnUiThread, so fragment lookups and the shared fields
     * are touched only on the main thread.
     */
    public BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set on every result, including names that are rejected just below.
                    mDiscovered = true;
                    detectedBtcode = device.getName();
                    // A null name, or one shorter than 12 characters such as a 3-character name,
                    // is ignored and changes nothing further.
                    if (detectedBtcode == null || detectedBtcode.length() < 12)
                        return;

                    // keep only the last 12 characters of the device name
                    detectedBtcode = detectedBtcode.substring(detectedBtcode.length() - 12);
                    final String btcode = detectedBtcode;
                    Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
                    // Exit state: a beacon counts only when there is a current reservation, its
                    // signal passes the parking's threshold, its name is one of that parking's
                    // peripherals and the parking marks it as an exit. With no current reservation
                    // nothing is shown.
                    if (f instanceof ExitFragment) {

                        // Starts as true, so the result is the signal check ANDed with the two
                        // checks that follow.
                        boolean isVerified = true;
                        if (mReservationCurrent != null) {
                            isVerified = (checkParkingsForRssi(mReservationCurrent.getParking(), rssi, detectedBtcode) && isVerified);
                            if (!comparePeripheral(mReservationCurrent.getParking())) {
                                Log.e(TAG, "showExitNow: not the correct peripheral");
                                isVerified = false;
                            }

                            if (!mReservationCurrent.getParking().isAnExit(detectedBtcode)) {
                                Log.e(TAG, "showExitNow: peripheral is an entry, but we need an exit. skipping...");
                                isVerified = false;
                            }
                            if (isVerified)//isVerified e' true se ha passato tutti i controlli
                            {
                                // Registers the device with the helper and keeps its scan record
                                // before the exit button appears.
                                mBluetoothHelper.setBluetoothDevice(device);
                                mScanRecord = scanRecord;
                                ((ExitFragment) f).showExitBtn(btcode);
                            }
                        }
                    } else {
                        // Map state: looks for a parking whose entry matches the name and whose
                        // signal check passes, then shows the enter button only while mIsFirstTime
                        // is true.
                        if (f instanceof MapsFragment) {

                            ParkeyFacade parkeyFacade = (ParkeyFacade) getApplicationContext();
                            // Skips the result while the facade has no parking list loaded yet.
                            if (parkeyFacade.parkings != null && parkeyFacade.parkings.getParkings() != null) {
                                // Clearing first makes the working list a fresh copy of the
                                // facade's list rather than a growing one.
                                mAllParkings.clear();
                                mAllParkings.addAll(ParkeyFacade.getInstance().parkings.getParkings());
                                if (mAllParkings != null) {

                                    for (ParkingDatamodel parking : mAllParkings) {
                                        if (parking.isAnEntry(detectedBtcode)) {
                                            if (checkParkingsForRssi(parking, rssi, detectedBtcode)) {
                                                if (mIsFirstTime) {
                                                    ((MapsFragment) f).showEnterBtn(detectedBtcode, parking);
                                                    mIsFirstTime = false;

                                                    mScanRecord = scanRecord;
                                                    mBluetoothHelper.setBluetoothDevice(device);
                                                    // Removing any pending timeout before posting keeps
                                                    // a single mConnection queued, so the button hides
                                                    // 6000 ms after the latest shown match unless
                                                    // mShowButtons is set by then.
                                                    mHandler.removeCallbacks(mConnection);
                                                    mHandler.postDelayed(mConnection, 6000);
                                                    // Returns at the first parking that shows the
                                                    // button. When mIsFirstTime is false the loop runs
                                                    // through without showing anything.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    //#ACTIVITY LIFECYCLE...
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and the helper's scan callback are set up before scanning starts, because
        // accepted results post mConnection through mHandler. The drawer fragment is found before
        // configureActivity, which calls its setup.
        setContentView(R.layout.main_layout);
        mRootLayout = (FrameLayout) findViewById(R.id.main_layout_root);
        mHandler = new Handler();
        mBluetoothHelper = BluetoothHelper.get(this);
        mBluetoothHelper.setScanCallback(mScanCallback);
        mBluetoothHelper.startScan();

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        configureActivity();
        // Created after configureActivity; the map-state scan branch clears and refills it.
        mAllParkings = new ArrayList<>();
        UserDatamodel loginUser = ParkeyFacade.getInstance().getUserData();
        // Only a user with at least one card and at least one car stores true under this
        // preference. Nothing here writes false, so once the value is true it stays true.
        if ((loginUser.getCard() != null) && (loginUser.getCar() != null)) {
            if (loginUser.getCard().size() != 0 && loginUser.getCar().size() != 0) {
                SharedPreferencsHelpers.saveBooleanToPrefs(this, SharedPreferencsHelpers.PREFS_INCOMPLETE_PROFILE, true);

            }
        }
        isProfileComplete = SharedPreferencsHelpers.getBooleanFromPrefs(this, SharedPreferencsHelpers.PREFS_INCOMPLETE_PROFILE, false);

        // The flag stays false while the profile is incomplete, so the prompt shows at every start
        // until the user has a card and a car.
        if (!isProfileComplete) {

            // The dialog cannot be cancelled, so the user must choose: yes opens
            // UserProfileMainActivity, no only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.alert_register));
            builder.setMessage(getString(R.string.alert_register_incomplete));
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent (StartActivity.this, UserProfileMainActivity.class);
                            startActivity(intent);
                        }
                    });

            builder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The first true flag wins, in this order: FAVORITE, RESERVATION_PARKED_FROM_NAVIGATION,
        // RESERVATION, NEAREST. Every intent that carries extras also reopens the enter-button
        // gate.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mIsFirstTime = true;
            // Marks the map's selection as coming from an intent, then selects the parking given
            // under NAME. This only happens when the map is the current fragment.
            if (bundle.getBoolean("FAVORITE")) {
                mIsFromIntent = true;
                Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
                if (f instanceof MapsFragment) {
                    MapsFragment.isSelectedFromIntent = true;
                    ((MapsFragment) f).selectParkingFromIntent(bundle.getString("NAME"));
                }

            } else if (bundle.getBoolean("RESERVATION_PARKED_FROM_NAVIGATION")) {
                // Rebuilds the whole screen from the facade's current state.
                configureActivity();
            } else if (bundle.getBoolean("RESERVATION")) {
                mIsFromIntent = true;
                Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
                if (f instanceof MapsFragment) {
                    ((MapsFragment) f).selectParkingFromIntent(bundle.getString("NAME"));
                    // Sets up the drawer again with the map toolbar after the parking named in the
                    // extras is selected.
                    drawerFragment.setup((DrawerLayout) findViewById(R.id.navigation_drawer), mToolbarMap);
                }
            } else if (bundle.getBoolean("NEAREST")) {
                mIsFromIntent = true;
                Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
                if (f instanceof MapsFragment) {
                    ((MapsFragment) f).nearestParking();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning restarts here because onPause stops it.
        mBluetoothHelper.startScan();
        // A resume that follows onNewIntent keeps the gate as that intent left it. Both intent
        // flags are then cleared, so they affect only one resume.
        if (!mIsFromIntent) {
            mIsFirstTime = true;
        }
        mIsFromIntent = false;
        mIsFromIntentReservation = false;
        // A new receiver is made on each resume and removed in onPause, so every registration is
        // paired with one removal. A login broadcast rebuilds the screen through
        // configureActivity.
        didLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                configureActivity();
            }
        };
        try {
            registerReceiver(didLoginReceiver, new IntentFilter("FACADE_DID_LOGIN_ACTION"));
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each attached fragment reopens the gate and restarts scanning. A newly attached map
        // starts with its enter button disabled.
        mIsFirstTime = true;
        if (mBluetoothHelper != null) {
            mBluetoothHelper.startScan();
        }
        if (fragment instanceof MapsFragment) {
            ((MapsFragment) fragment).disableEnterButton();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Falls back to "1.0" when the package lookup throws.
        String versionString = "1.0";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionString = pi.versionName;

        } catch (Exception e) {
        }
        ParkeyFacade.getInstance().checkVersion(versionString, new ResponseCallback<VersionDatamodel>() {
            @Override
            public void requestCallback(boolean success, VersionDatamodel responseObject) {
                // Worked cases: force=1 gives a one-button dialog; force=0 with recommend=1 gives
                // a two-button dialog; both 0 shows nothing. A failed request shows the connection
                // alert instead.
                if (success) {

                    if (responseObject.getForceUpgrade() == 1) {
                        showReservationAlert(getString(R.string.alert_update_title), getString(R.string.alert_update_message), false);
                    } else if ((responseObject.getRecommendUpgrade() == 1) && (responseObject.getForceUpgrade() == 0)) {
                        showReservationAlert(getString(R.string.alert_update_title), getString(R.string.alert_update_message), true);
                    }
                } else {
                    CommonUtilities.showConnectionAlert(StartActivity.this, false);
                }
            }
        });
    }

    /**
     * Builds a dialog that cannot be cancelled. Its upgrade button opens this package's store page
     * through the market scheme and, if no app handles that intent (ActivityNotFoundException),
     * through the store's web page. Only twoButtons adds a button that just closes the dialog, so
     * the forced case offers no other way out.
     */
    private void showReservationAlert(String title, String message, boolean twoButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.upgrade),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
        if (twoButtons) {
            builder.setNegativeButton(getString(R.string.anuluj),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onBackPressed() {
        // Puts the map back as the main content and refreshes the menu. This only happens once
        // both the menu and the sliding panel exist.
        mIsMapMain = true;
        if (menu != null && mPanelLayout != null) {
            selectMenu(menu);
        }
        // Fragments pushed with addToBackStack, such as the reserve screen, are popped first. The
        // root screen is left only by a double press.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
            if (f instanceof MapsFragment) {
                ((MapsFragment) f).disableEnterButton();
            }
        } else {
            // Example: a press at time t only toasts and stores t; a second press before t+2000 ms
            // finishes the activity; a press at t+2500 toasts again and stores the new time.
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
            }
            back_pressed = System.currentTimeMillis();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scanning and drops the pending timeout so mConnection does not run while the
        // activity is away. This is done on pause, not on stop: the activity that comes to the
        // front (OfflineModeMainActivity) starts its own scan on the shared BluetoothHelper before
        // this one stops.
        mBluetoothHelper.stopScan();
        mBluetoothHelper.stopScanningLoop();
        mHandler.removeCallbacks(mConnection);

        // A receiver that is not registered makes unregisterReceiver throw, so the call is wrapped
        // and the exception is only logged.
        try {
            if (didLoginReceiver != null) {
                unregisterReceiver(didLoginReceiver);
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    //#MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated and stored only while the map is main; onBackPressed uses the
        // stored menu. Returning true keeps the menu enabled either way.
        if (mIsMapMain) {
            getMenuInflater().inflate(R.menu.map_menu, menu);
            this.menu = menu;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Waits until the map has handed over its panel through the getView callback.
        if (mPanelLayout != null) {
            selectMenu(menu);
        }
        return true;
    }

    private void selectMenu(Menu menu) {
        if (mIsMapMain) {
            menu.clear();
            MenuInflater inflater = getMenuInflater();
            // The panel's state picks the menu. Example: an offset of 0.8 or an anchored or
            // expanded panel gives R.menu.main, while a panel at offset 0.5 that is neither
            // anchored nor expanded gives R.menu.map_menu. Nothing changes while the map is not
            // main.
            if (mPanelLayout.isPanelAnchored() || mPanelLayout.isPanelExpanded() || mPanelLayout.getSlideOffset() > 0.7f) {
                inflater.inflate(R.menu.main, menu);
            } else {
                inflater.inflate(R.menu.map_menu, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();
        // The settings item is consumed without any other action.
        if (id == R.id.action_settings) {
            return true;
        }

        if (id == android.R.id.home) {
            // The home button collapses the sliding panel, then the item still goes on to the
            // superclass.
            mPanelLayout.collapsePanel();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Rebuilds the main content. It clears keep-screen-on, reopens the gate and restarts scanning,
     * then checks in order: parked, paid, pending exit, otherwise the map. Only one of the three
     * new fragments is added.
     */
    public void configureActivity() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsFirstTime = true;
        mBluetoothHelper.startScan();
        Fragment fParked = new ParkedFragment();
        Fragment fExit = new ExitFragment();
        Fragment fMap = new MapsFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Parked: removes a leftover entry waiting dialog, shows the parked view and sets up the
        // drawer without a toolbar.
        if (ParkeyFacade.getInstance().hasParked()) {
            Fragment dialogWaiting = getFragmentManager().findFragmentByTag("requestEntryDialog");
            if (dialogWaiting != null) {
                ft.remove(dialogWaiting);
            }
            ft.add(R.id.mainLayout, fParked);
            ft.commit();
            drawerFragment.setup((DrawerLayout) findViewById(R.id.navigation_drawer), null);
        } else if (ParkeyFacade.getInstance().hasPayed()) {
            // Sets mReservationCurrent, the reservation the scan callback checks exit beacons
            // against.
            mReservationCurrent = ParkeyFacade.getInstance().getPayedReservation();

            ft.add(R.id.mainLayout, fExit);
            ft.commit();
            callbackExitFragment = new ExitFragment.CallbackExitFragment() {
                @Override
                public void actionExitBtnAutomatic(String btCode) {
                    // The fragment is looked up before connecting, so the result goes to the
                    // fragment that was current when the button fired.
                    final Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
                    if (f instanceof ExitFragment) {
                        ((ExitFragment) f).showProgressExit();
                    }
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    setCustomProgressBarVisibility(true);

                    mBluetoothHelper.stopScan();
                    mBluetoothHelper.stopScanningLoop();
                    mHandler.removeCallbacks(mConnection);

                    mBluetoothHelper.connect(new BluetoothHelper.BluetoothCallback() {
                        @Override
                        public void onEnd(final boolean success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (success) {
                                        if (f instanceof ExitFragment) {
                                            ((ExitFragment) f).exitFromParking();
                                        }
                                    } else {
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        if (f instanceof ExitFragment) {
                                            ((ExitFragment) f).dissmissDialog();
                                            setCustomProgressBarVisibility(false);
                                        }
                                    }
                                    mBluetoothHelper.startScan();
                                }
                            });
                        }
                    });
                }

                @Override
                public void actionExitBtnManual(String reservationId) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Bundle b = new Bundle();
                    b.putString("reservationId", reservationId);
                    b.putBoolean("isAnEntry", false);
                    mExitDialogFragment = RequestExitDialog.newInstance();
                    mExitDialogFragment.setArguments(b);
                    mExitDialogFragment.setCancelable(false);
                    mExitDialogFragment.show(getFragmentManager(), "requestExitDialog");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            };
            drawerFragment.setup((DrawerLayout) findViewById(R.id.navigation_drawer), null);

        } else if (ParkeyFacade.getInstance().hasPendingExit()) {
            // Pending exit: same exit handling as the paid state, except the automatic path does
            // not show the activity progress bar before connecting.
            mReservationCurrent = ParkeyFacade.getInstance().getPendingExitReservation();
            ft.add(R.id.mainLayout, fExit);
            ft.commit();
            callbackExitFragment = new ExitFragment.CallbackExitFragment() {
                @Override
                public void actionExitBtnAutomatic(String btCode) {
                    final Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
                    if (f instanceof ExitFragment) {
                        ((ExitFragment) f).showProgressExit();
                    }
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    mBluetoothHelper.stopScan();
                    mBluetoothHelper.stopScanningLoop();
                    mHandler.removeCallbacks(mConnection);

                    mBluetoothHelper.connect(new BluetoothHelper.BluetoothCallback() {
                        @Override
                        public void onEnd(final boolean success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        if (f instanceof ExitFragment) {
                                            ((ExitFragment) f).exitFromParking();
                                        }
                                    } else {
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        if (f instanceof ExitFragment) {
                                            ((ExitFragment) f).dissmissDialog();
                                            setCustomProgressBarVisibility(false);
                                        }
                                    }
                                    mBluetoothHelper.startScan();
                                }
                            });
                        }
                    });
                }

                @Override
                public void actionExitBtnManual(String reservationId) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Bundle b = new Bundle();
                    b.putString("reservationId", reservationId);
                    b.putBoolean("isAnEntry", false);
                    mExitDialogFragment = RequestExitDialog.newInstance();
                    mExitDialogFragment.setArguments(b);
                    mExitDialogFragment.setCancelable(false);
                    mExitDialogFragment.show(getFragmentManager(), "requestExitDialog");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            };
            drawerFragment.setup((DrawerLayout) findViewById(R.id.navigation_drawer), null);
            Fragment dialogWaiting = getFragmentManager().findFragmentByTag("requestExitDialog");
            // The dialog is shown only when none with that tag exists, so repeated rebuilds never
            // stack waiting dialogs. It uses the facade's pending request id.
            if (dialogWaiting == null) {
                Bundle b = new Bundle();
                b.putString("reservationId", ParkeyFacade.getInstance().getPendingRequestId());
                b.putBoolean("isAnEntry", false);
                mExitDialogFragment = RequestExitDialog.newInstance();
                mExitDialogFragment.setArguments(b);
                mExitDialogFragment.setCancelable(false);
                mExitDialogFragment.show(getFragmentManager(), "requestExitDialog");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        } else {

            // Map state: removes any leftover exit dialog. When an entry request is pending it
            // shows the entry waiting dialog once, in the same way.
            Fragment dialogWaiting = getFragmentManager().findFragmentByTag("requestExitDialog");
            if (dialogWaiting != null) {
                ft.remove(dialogWaiting);
            }
            if (ParkeyFacade.getInstance().hasPendingEntry()) {
                Fragment dialogEnterWaiting = getFragmentManager().findFragmentByTag("requestEntryDialog");
                if (dialogEnterWaiting == null) {
                    mRequestdialogFragment = RequestEntryDialog.newInstance(true);
                    Bundle b = new Bundle();
                    b.putString("reservationId", ParkeyFacade.getInstance().getPendingRequestId());
                    b.putBoolean("isAnEntry", true);
                    mRequestdialogFragment.setArguments(b);
                    mRequestdialogFragment.setCancelable(false);
                    mRequestdialogFragment.show(getFragmentManager(), "requestEntryDialog");
                }
            }
            ft.add(R.id.mainLayout, fMap);
            ft.commit();
            callbackMapsFragment = new MapsFragment.CallbackMapsFragment() {
                @Override
                public void getView(SlidingUpPanelLayout slidingUpPanelLayout, Toolbar toolbar) {
                    mPanelLayout = slidingUpPanelLayout;
                    mToolbarMap = toolbar;
                    mToolbarMap.setNavigationIcon(R.drawable.menu_prenotazione);
                    drawerFragment.setup((DrawerLayout) findViewById(R.id.navigation_drawer), mToolbarMap);
                }

                @Override
                public void reserve(ParkingDatamodel parking) {
                    Fragment reserveFragment = ReserveFragment.newInstance(parking);
                    mIsMapMain = false;
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.mainLayout, reserveFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }

                @Override
                public void directEntryBleAction(String btCode) {
                    final String currentBtCode = btCode;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    setCustomProgressBarVisibility(true);
                    mBluetoothHelper.stopScan();
                    mBluetoothHelper.stopScanningLoop();
                    mBluetoothHelper.connect(new BluetoothHelper.BluetoothCallback() {
                        @Override
                        public void onEnd(final boolean success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    if (success) {
                                        mRootLayout.setEnabled(false);
                                        Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
                                        if (f instanceof MapsFragment) {

                                            // After a successful connection, a scheduled
                                            // reservation whose first entry peripheral exactly
                                            // matches the scanned code (case-sensitive) is entered
                                            // by reservation id. Otherwise the map performs a
                                            // direct entry. The progress bar is hidden only when
                                            // reservationEnter succeeds.
                                            if (ParkeyFacade.getInstance().getScheduledReservation() != null
                                                    && ParkeyFacade.getInstance().getScheduledReservation().getParking().getEntryPeripheral().get(0).getBtcode().equals(currentBtCode)) {
                                                ParkeyFacade.getInstance().reservationEnter("" + ParkeyFacade.getInstance().getScheduledReservation().getId(),
                                                        new ResponseCallback<ResponseDatamodel>() {
                                                            @Override
                                                            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                                                                if (success) {
                                                                    setCustomProgressBarVisibility(false);
                                                                }
                                                            }
                                                        });
                                            } else {
                                                ((MapsFragment) f).makeDirectEntry();
                                            }

                                        }
                                    } else {
                                        // On failure: a toast, a switch to MainActivity with
                                        // CLEAR_TOP and NEW_TASK, and the progress bar hidden.
                                        Toast.makeText(StartActivity.this, getString(R.string.verifica_parcheggio), Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        setCustomProgressBarVisibility(false);
                                    }
                                    mBluetoothHelper.startScan();

                                }
                            });
                        }
                    });
                }

                @Override
                public void directEntryManualAction(String reservationId) {
                    // Shows the entry waiting dialog for the given reservation with isAnEntry
                    // true. Touches are blocked only while the dialog is set up.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    mRequestdialogFragment = RequestEntryDialog.newInstance(true);
                    Bundle b = new Bundle();
                    b.putString("reservationId", reservationId);
                    b.putBoolean("isAnEntry", true);
                    mRequestdialogFragment.setArguments(b);
                    mRequestdialogFragment.setCancelable(false);
                    mRequestdialogFragment.show(getFragmentManager(), "requestEntryDialog");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            };
        }
        // commit is scheduled rather than run at once, so this reaches the fragment already in the
        // container. A newly added MapsFragment is handled in onAttachFragment.
        Fragment f = getFragmentManager().findFragmentById(R.id.mainLayout);
        if (f instanceof MapsFragment) {
            ((MapsFragment) f).disableEnterButton();
        }
    }


    public void setRootLayoutEnabled(boolean enabled) {
        // The check keeps the call harmless if it comes before onCreate has found the layout.
        if (mRootLayout != null) {
            mRootLayout.setEnabled(enabled);
        }
    }

    public void setCustomProgressBarVisibility(boolean visible) {
        if (mProgressBar != null) {
            if (visible) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                // GONE, not INVISIBLE, so the hidden bar takes no layout space.
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lets other classes reopen or close the enter-button gate.
     */
    public void setIsFirst(boolean isFirst) {
        mIsFirstTime = isFirst;
    }

    /**
     * Case-insensitive search for detectedBtcode among the parking's peripherals. It records the
     * first match in the peripheral field and returns false when no code has been scanned, the
     * list is null or nothing matches.
     */
    public boolean comparePeripheral(ParkingDatamodel parking) {
        if (detectedBtcode != null) {
            List<Peripheral> parkingBars = parking.getPeripheral();
            if (parkingBars != null) {
                for (Peripheral parkingBar : parkingBars) {
                    if (parkingBar.btcode.equalsIgnoreCase(detectedBtcode)) {
                        peripheral = parkingBar;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void makeRequestEntry(final String reservationId) {
        // Sends the entry request with "0" for both extra arguments. Only a successful reply whose
        // code is "ok" (any case) shows the entry dialog and unblocks touches. A successful reply
        // with any other code changes nothing. A failed request shows the connection alert and a
        // retry toast, then unblocks touches.
        ParkeyFacade.getInstance().requestEntry(reservationId, "0", "0", new ResponseCallback<ReservationDatamodel>() {
            @Override
            public void requestCallback(boolean success, ReservationDatamodel responseObject) {
                if (success) {
                    if (responseObject != null) {
                        if (responseObject.getResponseCode().equalsIgnoreCase("ok")) {
                            Bundle b = new Bundle();
                            mRequestdialogFragment = RequestEntryDialog.newInstance(false);
                            b.putString("reservationId", reservationId);
                            b.putBoolean("isAnEntry", true);
                            mRequestdialogFragment.setArguments(b);
                            mRequestdialogFragment.setCancelable(false);
                            mRequestdialogFragment.show(getFragmentManager(), "requestEntryDialog");
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    }
                } else {
                    CommonUtilities.showConnectionAlert(StartActivity.this, false);
                    Toast.makeText(StartActivity.this, getString(R.string.richiesta_riprava), Toast.LENGTH_LONG).show();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }

            }
        });
    }

    /**
     * The first peripheral whose btcode matches (ignoring case) decides the result; no match gives
     * false. Its rssi string is the minimum signal. Example: threshold "-70" accepts a reading of
     * -65 and rejects -80. A threshold that does not parse stays at 10000 and accepts any reading,
     * and a stored "10000" does the same.
     */
    private boolean checkParkingsForRssi(ParkingDatamodel parking, int rssi, String btcode) {
        for (Peripheral p : parking.getPeripheral()) {
            if (p.btcode.equalsIgnoreCase(btcode)) {
                int peripheralRssi = 10000;
                try {
                    peripheralRssi = Integer.parseInt(p.rssi);
                } catch (Exception e) {
                }
                if ((rssi >= peripheralRssi) || (peripheralRssi == 10000)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

}
