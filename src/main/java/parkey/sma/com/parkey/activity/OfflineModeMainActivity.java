/*
 * Runs an offline parking flow in which Bluetooth LE scan results and stored reservation data
 * decide which fragment fills the frame: searching, beacon in range, parked, exit, or closing.
 * onCreate loads the stored parkings, the offline user and any open reservation from local data
 * sources, sets mAllowed and shows the fragment for the reservation's status. The scan callback
 * matches the last 12 characters of each device name against entry codes while mFragment is 0 or
 * 1, and against the current parking's exit code while it is 3. Listener callbacks handed to the
 * fragments connect over Bluetooth to enter or exit, and mConnection, posted 8 seconds after an
 * entry beacon, resets the screen to searching. onPause stops scanning and cancels that pending
 * reset.
 */
package parkey.sma.com.parkey.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.bluetooth.BluetoothHelper;
import parkey.sma.com.parkey.database.datamodels.ParkingOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.UserOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.UserOfflineDataSource;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.enums.OfflineReservationStatus;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.fragment.CloseOfflineReservationFragment;
import parkey.sma.com.parkey.fragment.OfflineBeaconInRangeFragment;
import parkey.sma.com.parkey.fragment.OfflineExitFragment;
import parkey.sma.com.parkey.fragment.OfflineNoBeaconFragment;
import parkey.sma.com.parkey.fragment.OfflineParkedFragment;
import parkey.sma.com.parkey.fragment.OfflinePaymentFragment;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class OfflineModeMainActivity extends ActionBarActivity {
	/**
	 * Index of the shown screen (0 searching, 1 in range, 2 parked, 3 exit, 4 closing), set by
	 * selectFragment and read by the scan callback and onResume. Being static, it is shared by
	 * every instance of this activity. Showing the in-range fragment from the scan callback does
	 * not change it.
	 */
	public static int mFragment;

	private TextView mToolbarTitle;
	private Toolbar mToolbar;
	private BluetoothHelper mBluetoothHelper;
	private Handler mHandler;
	/**
	 * Last 12-character code taken from a scanned device name; comparePeripheral compares it with
	 * the parking's exit code.
	 */
	private String detectedBtcode = null;
	private List<ParkingOfflineDataModel> mAllParkings;

	private OfflineReservationStatus mStatus;
	/**
	 * Lets only the first qualifying entry beacon swap in the in-range fragment; selectFragment
	 * and mConnection set it back to true.
	 */
	private boolean mIsFirstTime = true;
	private ReservationOfflineDataModel mReservation = new ReservationOfflineDataModel();
	private ParkingOfflineDataModel mParking = new ParkingOfflineDataModel();
	private UserOfflineDataModel mUser;
	private boolean mAllowed;

	/**
	 * Listener fields filled by getCallbacks, which onCreate calls before any fragment is shown.
	 */
	public OfflineExitFragment.OnFragmentInteractionListener callbackExitFragment;
	public OfflinePaymentFragment.OnFragmentInteractionListener callbackPaymentFragment;
	public OfflineParkedFragment.OnFragmentInteractionListener callbackParkedFragment;
	public OfflineBeaconInRangeFragment.OnFragmentInteractionListener callbackInRangeFragment;
	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_mode_main);
		mToolbar = (Toolbar) findViewById(R.id.toolbar_offline);
		mToolbarTitle = (TextView) findViewById(R.id.toolbar_offline_title_main);
		mHandler = new Handler();

		mBluetoothHelper = BluetoothHelper.get(this);
		// The callback is registered before startScan so that no early results are lost.
		mBluetoothHelper.setScanCallback(mScanCallback);

		mBluetoothHelper.startScan();

		mAllParkings = new ArrayList<ParkingOfflineDataModel>();
		try {
			// On SQLException the error is only printed and the list stays empty, so no entry
			// beacon can match.
			loadAllParkings();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		getCallbacks();
		mFragmentManager = getFragmentManager();
		UserOfflineDataSource userOfflineDataSource = new UserOfflineDataSource(
				this);
		try {
			userOfflineDataSource.open();
			// mUser stays null when no offline user is stored; finishParking later reads its
			// username and password.
			mUser = userOfflineDataSource.getUserOffline();
			userOfflineDataSource.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			ReservationOfflineDataModel reservation = loadOfflineReservation();
			if (reservation != null) {
				mStatus = OfflineReservationStatus.fromInt(reservation
						.getReservation_status());
				// An open reservation was let in, so scanning goes on and restarts on resume: its
				// exit beacon must be heard.
				mAllowed = true;
			} else {
				mStatus = OfflineReservationStatus.SEARCHING;
				// If no user is stored (nobody logged in yet) or its flag is null, mAllowed stays
				// false. The scan started above keeps running until onPause, but onResume will not
				// restart it.
				if (mUser != null && mUser.getAllowed() != null) {
					mAllowed = mUser.getAllowed();
					if (!mAllowed) {
						mBluetoothHelper.stopScanningLoop();
						mBluetoothHelper.stopScan();
						mHandler.removeCallbacks(mConnection);
					}
				}
			}
			// This sits inside the try, so if loading the reservation throws, no fragment is shown
			// at all.
			selectFragment(mStatus);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates all five fragments on every call but commits only the one chosen for the status. It
	 * resets mIsFirstTime so a new entry beacon can act again. Only the SEARCHING screen receives
	 * the "allowed" flag as an argument.
	 */
	private void selectFragment(OfflineReservationStatus status) {
		mIsFirstTime = true;
		mFragmentTransaction = mFragmentManager.beginTransaction();
		Fragment fOfflineNoBeacon = new OfflineNoBeaconFragment();
		Fragment fOfflineInRange = new OfflineBeaconInRangeFragment();
		Fragment fOfflineParked = new OfflineParkedFragment();
		Fragment fOfflineExit = new OfflineExitFragment();
		Fragment fOfflineFinishing = new CloseOfflineReservationFragment();

		Fragment fragment = fOfflineNoBeacon;

		// Example: PARKED sets mFragment to 2, an orange toolbar and the parked title, then shows
		// OfflineParkedFragment.
		switch (status) {
		case SEARCHING:
			mFragment = 0;
			mToolbar.setBackgroundResource(R.color.blue_parkey);
			mToolbarTitle.setText(getString(R.string.offline_title));
			fragment = fOfflineNoBeacon;
			Bundle bundle = new Bundle();
			bundle.putBoolean("allowed", mAllowed);
			fragment.setArguments(bundle);
			break;
		case INRANGE:
			mFragment = 1;
			mToolbar.setBackgroundResource(R.color.blue_parkey);
			mToolbarTitle.setText(getString(R.string.offline_title));
			fragment = fOfflineInRange;
			break;
		case PARKED:
			mFragment = 2;
			mToolbar.setBackgroundResource(R.color.orange_parkey);
			mToolbarTitle.setText(R.string.parked);
			fragment = fOfflineParked;
			break;
		case PAYED:
			mFragment = 3;
			mToolbar.setBackgroundResource(R.color.orange_parkey);
			mToolbarTitle.setText(R.string.summary_stop);
			fragment = fOfflineExit;
			break;
		case EXITED:
			mFragment = 4;
			mToolbar.setBackgroundResource(R.color.blue_parkey);
			mToolbarTitle.setText(getString(R.string.offline_title));
			fragment = fOfflineFinishing;
			break;
		}
		mFragmentTransaction.replace(R.id.offline_mode_frame_layout, fragment);
		mFragmentTransaction.commit();
	}

	/**
	 * The clear empties the old list, and the assignment then replaces the field with the list the
	 * data source returns.
	 */
	private List<ParkingOfflineDataModel> loadAllParkings() throws SQLException {

		if (!mAllParkings.isEmpty()) {
			mAllParkings.clear();
		}
		ParkingOfflineDataSource parkingOfflineDataSource = new ParkingOfflineDataSource(
				this);
		parkingOfflineDataSource.open();

		mAllParkings = parkingOfflineDataSource.getAllParkings();

		return mAllParkings;
	}

	/**
	 * Returns the stored reservation, or null when none exists; onCreate treats null as "start
	 * searching".
	 */
	private ReservationOfflineDataModel loadOfflineReservation()
			throws SQLException {
		ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(
				this);
		reservationOfflineDataSource.open();
		return reservationOfflineDataSource.getReservationOffline();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAllowed) {
			if (mFragment != 2) {
				mBluetoothHelper.startScan();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBluetoothHelper.stopScanningLoop();
		mBluetoothHelper.stopScan();
		mHandler.removeCallbacks(mConnection);
	}

	private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
							 final byte[] scanRecord) {
			// BLE results may arrive off the main thread, so all work, including fragment
			// transactions and field updates, is moved to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					detectedBtcode = device.getName();
					// Names shorter than 12 characters are ignored. For example, the name
					// "PK-AB12CD34EF56" (15 characters) becomes "AB12CD34EF56".
					if ((detectedBtcode != null)
							&& (detectedBtcode.length() >= 12)) {
						// the bt code is the last 12 characters of the device name
						detectedBtcode = detectedBtcode.substring(detectedBtcode
								.length() - 12);
						if ((mFragment == 0) || (mFragment == 1)) {
							if (!mAllParkings.isEmpty()) {
								// The loop stops at the first parking whose entry code matches,
								// even when the signal is too weak to act on.
								for (ParkingOfflineDataModel parking : mAllParkings) {
									if (parking.isAnEntry(detectedBtcode)) {
										if (checkRssi(rssi)) {
											if (mIsFirstTime) {
												mIsFirstTime = false;
												mBluetoothHelper
														.setBluetoothDevice(device);
												final FragmentManager fragmentManager = getFragmentManager();
												final FragmentTransaction fragmentTransaction = fragmentManager
														.beginTransaction();
												final Fragment beaconFragment = OfflineBeaconInRangeFragment
														.newInstance(parking);
												fragmentTransaction
														.replace(
																R.id.offline_mode_frame_layout,
																beaconFragment);
												fragmentTransaction.commit();
												// fall back to searching if nothing happens within 8 seconds
												mHandler.removeCallbacks(mConnection);
												mHandler.postDelayed(mConnection,
														8000);
											}
										}
										break;
									}
								}
							}
						}
						// On the exit screen, the fragment in the frame is cast to
						// OfflineExitFragment. The beacon is accepted only if all three checks
						// pass: the signal strength, that the code equals the parking's exit code,
						// and that isAnExit agrees.
						if (mFragment == 3) {
							boolean isVerified = true;

							Fragment fragment = getFragmentManager()
									.findFragmentById(
											R.id.offline_mode_frame_layout);

							ReservationOfflineDataModel reservationCurrent = ((OfflineExitFragment) fragment)
									.getmReservation();
							ParkingOfflineDataModel parkingCurrent = ((OfflineExitFragment) fragment).getmParking();
							if (reservationCurrent != null) {
								if (!checkRssi(rssi)) {
									isVerified = false;
								}
								if (!comparePeripheral(parkingCurrent)) {
									Log.e("Error1",
											"showExitNow: not the correct peripheral");
									isVerified = false;
								}
								if (!parkingCurrent.isAnExit(detectedBtcode)) {
									Log.e("Error2",
											"showExitNow: peripheral is an entry, but we need an exit. skipping...");
									Log.e("Error3", detectedBtcode.toString());
									isVerified = false;
								}
								if (isVerified) {
									Log.e("Exit verified", detectedBtcode);
									// The verified device is stored so that the exit connection in
									// callbackExitFragment targets it.
									mBluetoothHelper.setBluetoothDevice(device);
									((OfflineExitFragment) fragment).showExitBtn();
								}

							}

						}
					}
				}
			});

		}
	};

	/**
	 * The threshold is inclusive: -99 dBm passes, -100 fails.
	 */
	private boolean checkRssi(int rssi) {
		if (rssi >= -99) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Case-insensitive comparison of the last detected code with the parking's exit code. It is
	 * false when no code has been detected yet or the parking has no exit code.
	 */
	public boolean comparePeripheral(ParkingOfflineDataModel parking) {
		boolean found = false;
		if (detectedBtcode != null) {
			String parkingExit_bt_code = parking.getExit_bt_code();
			if (parkingExit_bt_code != null
					&& parkingExit_bt_code.equalsIgnoreCase(detectedBtcode)) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Builds the four listener objects. Each one runs its UI work on the main thread, either
	 * directly or via runOnUiThread after a Bluetooth connection ends.
	 */
	public void getCallbacks() {
		callbackInRangeFragment = new OfflineBeaconInRangeFragment.OnFragmentInteractionListener() {
			@Override
			public void entry() {
				// Scanning and the 8-second reset are stopped before connecting so that the reset
				// cannot replace the screen mid-connection.
				mBluetoothHelper.stopScanningLoop();
				mBluetoothHelper.stopScan();
				mHandler.removeCallbacks(mConnection);
				mBluetoothHelper.connect(new BluetoothHelper.BluetoothCallback() {
					@Override
					public void onEnd(final boolean success) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Touch input is restored whether or not the connection succeeded.
								getWindow().clearFlags(
										WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

								if (success) {

									Fragment fragment = getFragmentManager()
											.findFragmentById(
													R.id.offline_mode_frame_layout);

									if (fragment instanceof OfflineBeaconInRangeFragment) {
										((OfflineBeaconInRangeFragment) fragment)
												.hideProgressBar();
									}
									mFragment = 2;
									mBluetoothHelper.stopScan();
									mBluetoothHelper.stopScanningLoop();
									mHandler.removeCallbacks(mConnection);
									selectFragment(OfflineReservationStatus.PARKED);
								} else {

									// A failed entry connection deletes all stored reservations
									// and returns to the searching screen.
									ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(
											getApplicationContext());
									try {
										reservationOfflineDataSource.open();
										reservationOfflineDataSource.deleteAllReservations();
										selectFragment(OfflineReservationStatus.SEARCHING);
									} catch (SQLException e) {
										e.printStackTrace();
									}

								}
							}
						});

					}
				});
			}
		};

		callbackParkedFragment = new OfflineParkedFragment.OnFragmentInteractionListener() {

			@Override
			public void finishParking(final ReservationOfflineDataModel reservation, final String amount) {

				// An online login with the stored credentials is needed before payment. On
				// success, the payment dialog gets the reservation and amount; on failure, a
				// connection alert is shown. This requires mUser to be non-null.
				ParkeyFacade.getInstance().loginNotify(
						true,
						mUser.getUsername(),
						mUser.getPassword(),
						new ResponseCallback<UserDatamodel>() {
							@Override
							public void requestCallback(boolean success,
														UserDatamodel responseObject) {
								if (success) {
									OfflinePaymentFragment offlinePaymentFragment = new OfflinePaymentFragment();
									FragmentTransaction ft = getFragmentManager()
											.beginTransaction();
									Bundle args = new Bundle();
									args.putSerializable("reservation",
											reservation);
									args.putString("amount", amount);
									offlinePaymentFragment.setArguments(args);
									offlinePaymentFragment.show(ft, null);
								} else {
									CommonUtilities.showConnectionAlert(
											OfflineModeMainActivity.this, true);
								}
							}
						});

			}
		};

		callbackPaymentFragment = new OfflinePaymentFragment.OnFragmentInteractionListener() {

			@Override
			public void pay() {
				// Relaunching this activity with FLAG_ACTIVITY_CLEAR_TOP recreates it, so onCreate
				// rereads the stored reservation and shows the screen for its new status.
				Intent intent = new Intent(getApplicationContext(),
						OfflineModeMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		};

		callbackExitFragment = new OfflineExitFragment.OnFragmentInteractionListener() {
			@Override
			public void exit() {
				// The fragment is captured before connecting and reused when the connection ends.
				// On success, exitFromParking runs; on failure, its dialog is dismissed.
				final Fragment fragment = getFragmentManager()
						.findFragmentById(R.id.offline_mode_frame_layout);
				if (fragment instanceof OfflineExitFragment) {
					((OfflineExitFragment) fragment).showProgressExit();
				}

				mBluetoothHelper
						.connect(new BluetoothHelper.BluetoothCallback() {
							@Override
							public void onEnd(final boolean success) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (success) {
											if (fragment instanceof OfflineExitFragment) {
												((OfflineExitFragment) fragment)
														.exitFromParking();
											}
										} else {
											((OfflineExitFragment) fragment)
													.dissmissDialog();
										}
									}
								});

							}
						});

			}
		};
	}

	/**
	 * Timeout posted after an entry beacon is seen. It forgets the chosen device and returns to
	 * searching, and through selectFragment it also allows the next beacon to act.
	 */
	private Runnable mConnection = new Runnable() {

		@Override
		public void run() {
			mIsFirstTime = true;
			if (mBluetoothHelper != null) {
				mBluetoothHelper.setBluetoothDevice(null);
			}
			selectFragment(OfflineReservationStatus.SEARCHING);

		}
	};
}
