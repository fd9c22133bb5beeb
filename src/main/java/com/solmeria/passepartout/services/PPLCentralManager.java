package com.solmeria.passepartout.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.SCKPeripheralBuilder;
import com.solmeria.passepartout.services.utils.PPLCentralManagerCallback;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;
import com.solmeria.passepartout.utils.AdvertiseRecord;
import com.solmeria.passepartout.utils.LogLevel;
import com.solmeria.passepartout.utils.PPLLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

@TargetApi(18)
/**
 * Central manager class. Inside it can be scanned for PPLPeripheral
 *
 */
public class PPLCentralManager extends Service implements IPPLCentralManager {

    /**
     * Scanner refresh rate, expressed in seconds
     */
    public static int kRefreshRate = 4;
    /**
     * Period of rediscovering a peripheral - constant expressed in seconds
     */
    public static final int kPeriodAcceptableTime = 30;
    /**
     * Period of the scanner check, expressed in seconds. If a scan gets no new results
     * within this period, it is restarted
     */
    public static final int kDelayBluetoothScannerRiarmingTime = 4;

    // actions and extras
    private static final String TAG = PPLCentralManager.class.getSimpleName();
    public static final String ACTION_STATUS_AVAILABLE = "com.solmeria.lib.ACTION_STATUS_AVAILABLE";
    public static final String STATUS_EXTRA = "com.solmeria.lib.STATUS_EXTRA";
    public static final String ACTION_PERIPHERAL_LOST = "com.solmeria.lib.ACTION_PERIPHERAL_LOST";
    public static final String ACTION_DISCOVERED_PERIPHERAL = "com.solmeria.lib.ACTION_DISCOVERED_PERIPHERAL";
    public static final String ACTION_INITIALIZED = "com.solmeria.lib.ACTION_INITIALIZED";
    public static final String ACTION_GATT_CONNECTED = "com.solmeria.lib.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.solmeria.lib.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_AUTHENTICATED = "com.solmeria.lib.ACTION_GATT_AUTHENTICATED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.solmeria.lib.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_ADDRESS_EXTRA = "com.solmeria.lib.ADDRESS_EXTRA";
    public static final String ACTION_NEW_PERIPHERAL_EXTRA = "com.solmeria.lib.ACTION_NEW_PERIPHERAL_EXTRA";


    // retries
    public static final int characteristicWriteRetryLimit = 10;
    public static final int authenticationRetryLimit = 10;
    public static final int connectionRetryLimit = 10;

    // the seed - singleton
    private static PPLCentralManager INSTANCE = null;
    // options
    public PPLCentralManagerOptions options = null;
    // props
    private boolean initialized = false;
    private final IBinder mBinder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static final String SECRETS_PREFERENCES = "com.solmeria.lib.keychain";
    private HashMap<String, String> temporarySecrets = new HashMap<>();
    // btcode -> PPLPeripheral
    private ConcurrentHashMap<String, PPLDiscoveredPeripheral> peripheralsWithBtcode = new ConcurrentHashMap<>();
    // real address -> PPLPeripheral
    private ConcurrentHashMap<String, PPLDiscoveredPeripheral> peripheralsWithAddress = new ConcurrentHashMap<>();
    /**
     * Indicates if the bluetooth scanner is allowed to run
     */
    public boolean bluetoothScannerEnabled = true;
    private ConcurrentHashMap<String, Long> discoveryTimeMillis = new ConcurrentHashMap<>();
    private int previousRssiUpdatedCounter = 0;
    private int rssiUpdatedCounter = 0;
    public boolean deviceScanning = false;
    /**
     * Discovered peripherals btcodes
     */
    public List<String> discoveredBtcodes;
    /**
     * Discovered peripherals
     */
    public List<PPLDiscoveredPeripheral> discoveredPeripherals;
    /**
     * Connected peripherals btcodes list
     */
    public List<String> connectedBtcodes;
    /**
     * Connected peripherals map indexed with btcode
     */
    public Map<String, PPLDiscoveredPeripheral> connectedPeripherals;
    /**
     * Central manager callbacks
     */
    public PPLCentralManagerCallback callback;
    private TimerTask scheduledUpdateViewTimerTask;
    private Timer scheduledUpdateViewTimer;
    private Timer checkBluetoothScannerTimer;
    private final BroadcastReceiver adapterStateChangedReceiver = new BroadcastReceiver() {
        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // start scanning for devices after a short delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                manageAutoScan();
                            }
                        }, 500);
                        break;
                }
            }
        }
    };
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private android.bluetooth.BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private Thread scanThread;
    private InitializedListener initializedListener;
    private PeripheralDiscoveredListener peripheralDiscoveredListener;

    // array to be removed
    private ArrayList<String> tbrDiscoveryTimeMillis = new ArrayList<String>();
    private ArrayList<PPLDiscoveredPeripheral> tbrPeripherals = new ArrayList<PPLDiscoveredPeripheral>();

    public static PPLCentralManager getInstance() {
        // Before onBind this returns an object created with new, which has no Context; onBind
        // replaces it with the service the system created.
        if (INSTANCE == null) {
            INSTANCE = new PPLCentralManager();
        }
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(adapterStateChangedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(adapterStateChangedReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "central manager bound");

        // Only the initializedListener of an earlier instance is carried over; the bound service
        // then becomes the instance every caller of getInstance sees.
        InitializedListener l = null;
        if (INSTANCE != null)
            l = INSTANCE.initializedListener;
        INSTANCE = this;
        INSTANCE.initializedListener = l;

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding stops both timers and the scan; onRebind restarts them only when autoScan is
        // on.
        destroyCheckBluetoothScannerTimer();
        destroyScheduledUpdateViewTimer();
        stopScan();
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind");
        manageAutoScan();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it, so it lives
        // through binding.
        return Service.START_NOT_STICKY;
    }

    /**
     * Initialize the central manager. This methods has to be called after onBind() to create all the necessary objects
     *
     * @param options the options
     * @return true if bluetooth hw initialization turns out well, false otherwise
     */
    @Override
    public boolean initialize(PPLCentralManagerOptions options) {
        boolean toReturn = false;
        // A repeated call re-runs autoscan and rebroadcasts ACTION_INITIALIZED but keeps the
        // options from the first call; the argument is ignored.
        if (initialized) {
            manageAutoScan();
            Log.i(TAG, "already initialized. skipping...");
            Intent i = new Intent(ACTION_INITIALIZED);
            sendBroadcast(i);
            toReturn = true;
        } else {
            this.options = options;

            // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }

            if (!toReturn) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                    toReturn = false;
                } else {
                    // The lists must exist before autoscan starts, since every scan result adds to
                    // discoveredBtcodes. Scan results and the update timer change them on their
                    // own threads.
                    discoveredBtcodes = new CopyOnWriteArrayList<>();
                    discoveredPeripherals = new CopyOnWriteArrayList<>();
                    connectedBtcodes = new ArrayList<>();
                    connectedPeripherals = new HashMap<>();
                    createScanCallback();

                    // refresh rate
                    kRefreshRate = options.scanFrequency;

                    // manage autoscan option
                    manageAutoScan();

                    // at the end
                    initialized = true;
                    if (initializedListener != null)
                        initializedListener.onInitialized(this);
                    Intent i = new Intent(ACTION_INITIALIZED);
                    sendBroadcast(i);
                    toReturn = true;
                }
            }
        }
        return toReturn;
    }

    private void manageAutoScan() {
        if (options != null) {
            if (options.autoScan) {
                Log.d(TAG, "autoscan option enabled, starting scanner and timers");
                createCheckBluetoothScannerTimer();
                // The flag is set before starting because scanLeDevice refuses to start while it
                // is false.
                bluetoothScannerEnabled = true;
                startScan();
            } else {
                Log.d(TAG, "autoscan option disabled, destroying timers");
                destroyCheckBluetoothScannerTimer();
                destroyScheduledUpdateViewTimer();
            }
        }
    }

    /**
     * Check if central manager is initialized
     *
     * @return true if central manager has been initialized, false otherwise
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitializedListener(InitializedListener l) {
        this.initializedListener = l;
    }

    public void setPeripheralDiscoveredListener(PeripheralDiscoveredListener l) {
        this.peripheralDiscoveredListener = l;
    }

    /**
     * Start scan for new btle devices
     */
    @Override
    public void startScan() {

        scanLeDevice(true, createScanCallback());
    }

    /**
     * Stop scan for new btle device
     */
    @Override
    public void stopScan() {

        scanLeDevice(false, createScanCallback());
    }

    private void scanLeDevice(boolean enable, BluetoothAdapter.LeScanCallback callback) {
        // first checks
        if (callback == null) {
            Log.e(TAG, "ILLEGAL ARGUMENT: callback");
        } else if (mBluetoothAdapter == null) {
            Log.e(TAG, "ILLEGAL STATE: mBluetoothAdapter is null");
        } else if (!mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "ILLEGAL STATE: mBluetoothAdapter is disabled");
        } else if (!bluetoothScannerEnabled && enable) {
            Log.d(TAG, "scanner fail: !bluetoothScannerEnabled && enable");
        } else if (enable && deviceScanning) {
            Log.d(TAG, "requested scan, already scanning");
        } else if (!enable && !deviceScanning) {
            Log.d(TAG, "requested stop scan, already stopped");
        } else {
            if (enable) {
                // A failed start leaves deviceScanning false, and the check task only restarts
                // running scans, so it will not retry this one.
                deviceScanning = mBluetoothAdapter.startLeScan(callback);
                if (!deviceScanning) {
                    Log.w(TAG, "device not scanning after startLeScan being called");
                }
                // The timer is created only when none exists, so repeated starts add no timers.
                createCheckBluetoothScannerTimer();
            } else {
                mBluetoothAdapter.stopLeScan(callback);

                deviceScanning = false;
            }

        }
    }

    /**
     * Parse the advertising record
     *
     * @param scanRecord original scanRecord array
     * @return list of the advertisement records, after parsing
     */
    public List<AdvertiseRecord> parseScanRecord(byte[] scanRecord) {
        List<AdvertiseRecord> records = new ArrayList<>();

        if (scanRecord == null) {
            return records;
        }

        int index = 0;
        while (index < scanRecord.length) {
            // Each AD structure starts with an unsigned length byte that counts the type byte plus
            // the data, so 0xFF drops the sign; a length of 0 marks padding after the last
            // structure.
            int length = scanRecord[index++] & 0xFF;
            //Zero value indicates that we are done with the record now
            if (length == 0) break;

            //the record must fit inside the scanRecord
            if (length > scanRecord.length - index) break;

            int type = scanRecord[index];
            //if the type is zero, then we are pass the significant section of the data,
            // and we are thud done
            if (type == 0) break;

            // Data runs from the byte after the type up to index + length, i.e. length - 1 bytes.
            // Example: 05 09 41 42 43 44 gives length 5, type 0x09 and four data bytes.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

            // index already sits past the length byte, so adding length lands on the next
            // structure's length byte (index 6 in the example above).
            index += length;

            AdvertiseRecord record = new AdvertiseRecord(length, type, data);

            records.add(record);

        }

        return records;
    }

    @Override
    public PPLCentralManagerOptions getOptions() {
        return this.options;
    }

    /**
     * Extract the btcode from the string derived from the advertising local name.
     * The btcode is option.btcodeRoot followed by the last 6 characters of the string.
     *
     * @param string the string from which the btcode starts
     * @return if valid, btcode, null otherwise
     */
    public String extractBtcodeFrom(String string) {
        String btcode = null;

        if (string == null || string.length() == 0) {
            Log.d(TAG, "ILLEGAL ARGUMENT: string --> " + string);
        } else if (options.btcodeRoot == null) {
            Log.e(TAG, "ILLEGAL STATE: options.btcodeRoot not setted. set option \"btcodeRoot\" in initialize() method");
        } else {
            try {
                // Keeps the last six characters; a string shorter than six throws
                // StringIndexOutOfBoundsException, caught below, so the method returns null.
                String halfBtcodeString = string.substring(string.length() - 6);

                btcode = options.btcodeRoot + halfBtcodeString;
                if (null == btcode) {
                    Log.e(TAG, "ILLEGAL STATE: null == btcode");
                } else {
                    // The result is exactly 12 characters only when btcodeRoot is six characters
                    // long; any other root makes every btcode null.
                    if (btcode.length() != 12) {
                        // something bad happened
                        Log.e(TAG, String.format("ILLEGAL STATE: btcode.length() != 12 - is: %s (%d)", btcode, btcode.length()));
                        btcode = null;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "exception while creating btcode: ", ex);
            }

        }

        return btcode;
    }

    /**
     * Extract firmware version from the string derived from the advertising local name.
     * The version is the first space separated token that parses to a number from 1.0 (inclusive) to 3.0 (exclusive).
     *
     * @param string the string from which the firmware version starts
     * @return the firmware version if valid, 1.0f otherwise
     */
    public float extractFirmwareVersionFrom(String string) {
        float toReturn = 1.0f;
        if (string == null || string.length() == 0) {
            Log.d(TAG, "ILLEGAL ARGUMENT: string --> " + string);
        } else {

            String[] tokens = string.split(" ");

            for (String token : tokens) {
                try {
                    // Tokens that are not numbers, including empty ones from repeated spaces,
                    // throw NumberFormatException and are skipped. Example: "X 2.1 3.5" returns
                    // 2.1, while "X 3.5" returns the default 1.0.
                    float val = Float.valueOf(token);
                    if (val >= 1.0f && val < 3.0f) {
                        toReturn = val;
                        break;
                    }
                } catch (NumberFormatException ex) {
                } catch (Exception ex) {
                    Log.d(TAG, "Exception", ex);
                }
            }
        }

        return toReturn;
    }

    private BluetoothAdapter.LeScanCallback createScanCallback() {
        // The same callback instance is used for start and stop, because stopLeScan only stops a
        // scan started with the identical callback object.
        if (mLeScanCallback != null) {
            return mLeScanCallback;
        }

        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (null == device) {
                    Log.e(TAG, "null == device");
                } else {
                    String name = device.getName();
                    String address = device.getAddress();
                    float firmwareVersion = 1.0f;

                    String btcode = null;
                    List<AdvertiseRecord> records = parseScanRecord(scanRecord);
                    // Advertised local names are tried first; the first identifier match that
                    // yields a valid btcode wins, and the device name is only a fallback.
                    for (AdvertiseRecord record : records) {
                        String localName = record.localName();
                        if (localName != null && localName.length() > 0) {
                            // does it contain some device identifier?
                            for (String aDeviceIdentifier : options.deviceIdentifiers) {
                                // looking for this peripheral
                                if (localName.contains(aDeviceIdentifier)) {

                                    // gather btcode and verify its validity
                                    btcode = extractBtcodeFrom(localName);

                                    if (btcode != null) {
                                        // firmware version
                                        firmwareVersion = extractFirmwareVersionFrom(localName);

                                        break;
                                    }
                                }
                            }

                        }
                    }

                    if (btcode == null || btcode.length() == 0) {
                        for (String aDeviceIdentifier : options.deviceIdentifiers) {
                            if (btcode == null && name != null && name.length() > 0 && name.contains(aDeviceIdentifier)) {
                                btcode = extractBtcodeFrom(name);
                                address = device.getAddress();
                                if (btcode != null || address != null) {
                                    // firmware version
                                    firmwareVersion = extractFirmwareVersionFrom(name);
                                    break;
                                }
                            }
                        }
                    }

                    if (btcode == null) {
                        PPLLogger.log(LogLevel.LogLevelDebug, TAG, "btcode not found, skipping...");
                    } else {
                        PPLLogger.log(LogLevel.LogLevelVerbose, TAG, "device btcode: " + btcode);
                        PPLLogger.log(LogLevel.LogLevelVerbose, TAG, "device address: " + address);
                        PPLLogger.log(LogLevel.LogLevelVerbose, TAG, "device name: " + name);
                        // create/get peripheral, set properties and start connection process
                        final PPLDiscoveredPeripheral peripheral = getOrRestorePeripheralWithBtcode(PPLDiscoveredPeripheral.class, btcode, address);
                        // These fields are overwritten on every scan result, including throttled
                        // ones, so the latest BluetoothDevice and options replace earlier ones.
                        peripheral.manager = PPLCentralManager.this;
                        peripheral.device = device;
                        peripheral.mBluetoothAdapter = mBluetoothAdapter;
                        peripheral.setPreferences(options);
                        peripheral.firmwareVersion = firmwareVersion;

                        PPLLogger.log(LogLevel.LogLevelDebug, TAG, "discovered peripheral: " + peripheral);

                        rssiUpdated(peripheral, rssi);

                        // is secret saved?
                        String secret = secretForBtcode(btcode);
                        boolean hasSecretForBtcode = secret != null && secret.length() > 0;

                        // is auto connect option enabled
                        if (options.autoConnect && hasSecretForBtcode) {
                            Log.i(TAG, btcode + "auto connect is On and secret is found. connecting...");
                            peripheral.connectCallback(null);
                        }
                    }
                }
            }
        };

        return mLeScanCallback;
    }

    private void rssiUpdated(final PPLDiscoveredPeripheral peripheral, int rssi) {
        // update the counter
        rssiUpdatedCounter++;

        long now = System.currentTimeMillis();

        String btcode = peripheral.btcode;
        boolean newPeripheral = true;

        Long discoveryTime = discoveryTimeMillis.get(btcode);
        long discovery = Long.MAX_VALUE;

        if (discoveryTime != null) {
            newPeripheral = false;
            // abs keeps the difference positive if the wall clock moves backwards between results.
            discovery = Math.abs(now - discoveryTime);
        }

        // add the new peripheral to the list of the discovereds
        if (!discoveredBtcodes.contains(btcode)) {
            discoveredBtcodes.add(btcode);
            discoveredPeripherals.add(peripheral);
            Log.i(TAG, "new peripheral found with btcode: " + btcode);
        }

        // if this didn't have a discovery time or it was a while ago, delegate and store the new time
        if (null == discoveryTime || discovery > kRefreshRate * 1000) {
            // store the new time
            discoveryTimeMillis.put(btcode, now);

            peripheral.rssi = rssi;
            peripheral.lastDiscovered = now;

            Intent i = new Intent(ACTION_DISCOVERED_PERIPHERAL);
            i.putExtra(ACTION_GATT_ADDRESS_EXTRA, btcode);
            // newPeripheral is true only when no discovery time is stored, which holds again after
            // the scheduled task has dropped the btcode as lost.
            i.putExtra(ACTION_NEW_PERIPHERAL_EXTRA, newPeripheral);
            sendBroadcast(i);

            final boolean np = newPeripheral;
            if (peripheralDiscoveredListener != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        peripheralDiscoveredListener.discovered(btcode, peripheral, np);
                    }
                });
        }
    }

    /**
     * Check if a PPLPeripheral is available, using two "invariants":
     * -the last discovery of the peripheral happened in a period of time less than 30 seconds
     *  (or the peripheral is authenticated)
     * -the rssi read from the device is less than 0 and more than -99
     *
     * @param peripheral the peripheral to check for availability
     * @return true if the peripheral is to be considered available, false otherwise
     */
    public boolean checkAvailable(PPLDiscoveredPeripheral peripheral) {
        boolean toReturn = false;
        if (peripheral == null) {
            Log.e(TAG, "ILLEGAL ARGUMENT: peripheral");
        } else {
            boolean isInRSSIRange = false;
            // check rssi range
            int rssi = peripheral.getRSSI();
            // Both bounds are exclusive: -99 and 0 count as out of range.
            if (rssi > -99 && rssi < 0) {
                isInRSSIRange = true;
            }
            // check lastUpdate is less than 30 seconds
            long now = System.currentTimeMillis();
            // The window is 30000 ms. After resetPeripheralDiscoveryTimes sets lastDiscovered to
            // Long.MAX_VALUE the difference is huge, so the peripheral passes only if
            // authenticated.
            boolean periodAcceptable = Math.abs(now - peripheral.lastDiscovered) < PPLCentralManager.kPeriodAcceptableTime * 1000;
            Log.d(TAG, "lock: " + peripheral.btcode + " rssi: " + rssi + " in range: " + isInRSSIRange + " discovery period ok: " + periodAcceptable + " peripheral authenticated: " + peripheral.isAuthenticated);

            toReturn = isInRSSIRange && (periodAcceptable || peripheral.isAuthenticated);

        }
        return toReturn;
    }

    /**
     * Get or restore a Bluetooth LE lock with given btcode
     *
     * @param btcode the btcode of th lock to get/refresh
     * @return the Bluetooth LE lock (if btcode is valid), null otherwise
     */
    @Override
    public <T extends PPLDiscoveredPeripheral> T getOrRestorePeripheralWithBtcode(String btcode) {
        return getOrRestorePeripheralWithBtcode((Class<T>) PPLDiscoveredPeripheral.class, btcode);
    }

    /**
     * Get or restore a Bluetooth LE lock with given btcode passing class and updating properties
     *
     * @param clazz  the class of the peripheral to create/restore
     * @param btcode the btcode of the peripheral to create/restore
     * @return the Bluetooth LE lock (if btcode is valid), null otherwise
     */
    @Override
    public <T extends PPLDiscoveredPeripheral> T getOrRestorePeripheralWithBtcode(Class<T> clazz, String btcode) {
        return getOrRestorePeripheralWithBtcode(clazz, btcode, null);
    }

    /**
     * Get or restore a Bluetooth LE lock with given btcode (and possibly realAddress) passing class and updating properties
     *
     * @param clazz       the class of the peripheral to create/restore
     * @param btcode      the btcode of the peripheral to create/restore
     * @param realAddress the realAddress of the peripheral to restore
     * @return the Bluetooth LE lock (if btcode is valid), null otherwise
     */
    @Override
    public <T extends PPLDiscoveredPeripheral> T getOrRestorePeripheralWithBtcode(Class<T> clazz, String btcode, String realAddress) {
        PPLDiscoveredPeripheral peripheral = null;

        if (btcode == null || btcode.length() == 0) {
            Log.e(TAG, "ILLEGAL ARGUMENT: address");
        } else {
            // check if the peripheral is already existing based on btcode address
            // or realAddress
            if (realAddress != null) {
                peripheral = peripheralsWithAddress.get(realAddress);
            }
            if (null == peripheral) {
                peripheral = peripheralsWithAddress.get(btcode);
                if (null == peripheral) {
                    peripheral = peripheralsWithBtcode.get(btcode);
                    if (null == peripheral) {
                        // remove all colons
                        String s = btcode.replace(":", "");
                        peripheral = peripheralsWithBtcode.get(s);
                        if (null == peripheral) {
                            // do not have this peripheral, create it
                            String remoteDeviceAddress;
                            // An address seen over the air takes precedence over one derived from
                            // the btcode.
                            if (realAddress != null)
                                remoteDeviceAddress = realAddress;
                            else
                                remoteDeviceAddress = PPLDiscoveredPeripheral.addressFromBtcode(s);
                            // getRemoteDevice throws IllegalArgumentException for a malformed
                            // address string, and it is not caught here.
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(remoteDeviceAddress);
                            if (null == device) {
                                Log.e(TAG, "cannot create discovered peripheral with null BluetoothDevice. skipping...");
                            } else {
                                String deviceName = device.getName();
                                SCKPeripheralType type = SCKPeripheralType.fromName(deviceName);
                                Log.i(TAG, String.format("found peripheral type: %s", type));
                                // The concrete class comes from the device name through
                                // SCKPeripheralType; clazz only sets the type of the unchecked
                                // cast on return.
                                peripheral = SCKPeripheralBuilder.build(device, s, type);
                                if (peripheral == null) {
                                    Log.e(TAG, "peripheral not built. skipping...");
                                } else {
                                    peripheral.manager = this;
                                    peripheral.mBluetoothAdapter = mBluetoothAdapter;
                                    // option setting
                                    peripheral.setPreferences(this.options);
                                    // everything was ok, put it into the peripheralsWithBtcode
                                    peripheralsWithBtcode.put(s, peripheral);
                                    // and realAddress if present
                                    if (realAddress != null)
                                        peripheralsWithAddress.put(realAddress, peripheral);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unchecked cast: a stored peripheral of another subclass surfaces as ClassCastException
        // at the caller's assignment.
        return (T) peripheral;
    }

    /**
     * Reset last discovery time read from all peripherals. This means that in
     * this method all peripherals are flagged as "never"
     */
    public void resetPeripheralDiscoveryTimes() {
        Log.i(TAG, "resetPeripheralDiscoveryTimes");
        for (PPLDiscoveredPeripheral peripheral : peripheralsWithBtcode.values()) {
            // Long.MAX_VALUE makes the 30-second window in checkAvailable fail until a broadcast
            // discovery stores a real time; only peripherals in peripheralsWithBtcode are
            // affected.
            peripheral.lastDiscovered = Long.MAX_VALUE;
        }
    }

    /**
     * Generate string part. It needs a major and a minor. Then generates a String.
     *
     * @param major the major is the first part of the halfbtcode
     * @param minor the minor is the second part of the halfbtcode. It's a number between 0 and 9999
     * @return this method return the 6 character of the half btcode, considering major and minor parts
     * for example, if major is 11 and minor is 120 method outputs 01AE28 from hex of (11*10000+120)=110120
     */
    public static String halfBtcodeWithMajorMinor(int major, int minor) {
        // minor must stay below 10000 or it carries into the major. A result above 16777215
        // (0xFFFFFF) prints more than six hex digits, and negative input prints eight.
        int num = major * 10000 + minor;
        return String.format("%06X", num);
    }

    /**
     * Extract major values from btcode. Extract the major from a 6 character half btcode or from a 12 character btcode
     *
     * @param btcode the btcode
     * @return the majorValue
     */
    public static int majorValueWithString(String btcode) {
        int result = 0;
        if (btcode == null || btcode.length() == 0) {
            Log.e(TAG, "ILLEGAL ARGUMENT: btcode is nil or 0 length");
        } else {
            // A 12-character btcode carries the half btcode in its last six characters; any other
            // length logs and returns 0.
            String _btcode = btcode.length() == 6 ? btcode : btcode.length() == 12 ? btcode.substring(6, 12) : null;
            if (_btcode == null) {
                Log.i(TAG, "ILLEGAL ARGUMENT: btcode");
            } else {
                // Inverse of halfBtcodeWithMajorMinor: "01AE28" parses to 110120, giving major 11.
                // Non-hex characters throw NumberFormatException out of this method.
                int dec = Integer.parseInt(_btcode, 16);
                result = dec / 10000;
            }
        }

        return result;
    }

    /**
     * Extract minor values from btcode. Extract the minor from a 6 character half btcode or from a 12 character btcode
     *
     * @param btcode the btcode
     * @return the minorValue
     */
    public static int minorValueWithString(String btcode) {
        int result = 0;
        if (btcode == null || btcode.length() == 0) {
            Log.e(TAG, "ILLEGAL ARGUMENT: btcode is nil or 0 length");
        } else {
            String _btcode = btcode.length() == 6 ? btcode : btcode.length() == 12 ? btcode.substring(6, 12) : null;
            if (_btcode == null) {
                Log.i(TAG, "ILLEGAL ARGUMENT: btcode");
            } else {
                int dec = Integer.parseInt(_btcode, 16);
                int major = dec / 10000;
                // Remainder after removing the major; for 110120 this is 120.
                result = dec - major * 10000;
            }
        }

        return result;
    }

    @Override
    public boolean hasSecretForBtcode(String btcode) {
        String secret = secretForBtcode(btcode);
        return secret != null && secret.length() > 0;
    }

    @Override
    public boolean setSecretForBtcode(String btcode, Object secret) {
        boolean toReturn = false;
        // All secrets live as one JSON string under "keychain", so each save rewrites the whole
        // set; if the stored string cannot be parsed, allSecrets returns null and this method
        // returns false.
        JSONObject secrets = allSecrets();
        try {
            secrets.put(btcode, secret);

            // push persistent secrets
            android.content.SharedPreferences settings = getApplicationContext().getSharedPreferences(SECRETS_PREFERENCES, MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = settings.edit();
            editor.putString("keychain", secrets.toString());
            // commit writes synchronously, so the secret is on disk when true is returned.
            editor.commit();

            toReturn = true;
        } catch (Exception ex) {
            Log.e(TAG, "exception while saving secret for btcode: " + btcode);
        }

        return toReturn;
    }

    public boolean setTemporarySecretForBtcode(String btcode, String secret) {
        // Held only in memory for the life of this object and checked before persistent secrets.
        temporarySecrets.put(btcode, secret);
        return true;
    }

    @Override
    public String secretForBtcode(String btcode) {
        String toReturn = null;

        // start to check temporary secrets
        String tempSecret = temporarySecrets.get(btcode);
        if (tempSecret != null && tempSecret.length() > 0) {
            toReturn = tempSecret;
        } else {
            // then check persistent secrets
            JSONObject secrets = allSecrets();
            try {
                // getString throws for a missing key, which is caught so the result stays null; a
                // null from allSecrets ends up here the same way.
                toReturn = secrets.getString(btcode);
            } catch (Exception ex) {
            }
        }

        return toReturn;
    }

    @Override
    public JSONObject allSecrets() {
        android.content.SharedPreferences settings = getApplicationContext().getSharedPreferences(SECRETS_PREFERENCES, MODE_PRIVATE);
        String keychainString = settings.getString("keychain", "");

        JSONObject toReturn = null;
        // A missing key reads as "", giving an empty object; an unparsable string leaves the
        // result null.
        if (keychainString.length() == 0) {
            toReturn = new JSONObject();
        } else {
            try {
                toReturn = new JSONObject(keychainString);
            } catch (Exception ex) {
                Log.e(TAG, "exception while reading btle keychain: " + ex.getLocalizedMessage());
            }
        }

        return toReturn;
    }

    @Override
    public void removeSecretForBtcode(String btcode) {
        if (btcode == null || btcode.length() == 0) {
            Log.e(TAG, "ILLEGAL ARGUMENT: btcode");
        } else {
            android.content.SharedPreferences settings = getApplicationContext().getSharedPreferences(SECRETS_PREFERENCES, MODE_PRIVATE);
            try {
                // secrets are kept inside the "keychain" JSON object
                JSONObject secrets = allSecrets();
                secrets.remove(btcode);
                android.content.SharedPreferences.Editor prefsEditor = settings.edit();
                prefsEditor.putString("keychain", secrets.toString());
                prefsEditor.commit();
            } catch (Exception ex) {
                Log.e(TAG, "exception while removing secret from btle keychain: " + ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void removeAllSecrets() {
        android.content.SharedPreferences settings = getApplicationContext().getSharedPreferences(SECRETS_PREFERENCES, MODE_PRIVATE);

        android.content.SharedPreferences.Editor editor = settings.edit();
        // Deletes the whole keychain entry; temporary secrets are not touched.
        editor.remove("keychain");
        editor.commit();
    }

    private void createCheckBluetoothScannerTimer() {
        if (checkBluetoothScannerTimer == null) {
            Log.d(TAG, "createCheckBluetoothScannerTimer");
            checkBluetoothScannerTimer = new Timer("checkBluetoothScannerTimer", false);
            try {
                // First check after 2000 ms, then every kDelayBluetoothScannerRiarmingTime (4)
                // seconds, on the Timer's own thread rather than the main looper.
                checkBluetoothScannerTimer.schedule(createCheckBluetoothScannerTask(), 2 * 1000, kDelayBluetoothScannerRiarmingTime * 1000);
            } catch (Exception ex) {
                Log.e(TAG, "exception: ", ex);
            }
        }
    }

    private void destroyCheckBluetoothScannerTimer() {
        if (checkBluetoothScannerTimer != null) {
            Log.d(TAG, "destroyCheckBluetoothScannerTimer");
            checkBluetoothScannerTimer.cancel();
            checkBluetoothScannerTimer = null;
        }
    }

    private TimerTask createCheckBluetoothScannerTask() {
        Log.d(TAG, "createCheckBluetoothScannerTask");
        return new TimerTask() {
            @Override
            public void run() {
                if (bluetoothScannerEnabled) {
                    // restart the scan if no results arrived since the last check
                    if (deviceScanning && previousRssiUpdatedCounter == rssiUpdatedCounter) {
                        Log.d(TAG, "CheckBluetoothScannerTask: trigger bt scan restart");
                        stopScan();
                        startScan();
                    }

                    // set the previous to the current
                    previousRssiUpdatedCounter = rssiUpdatedCounter;
                }
            }
        };
    }

    public void createScheduledUpdateViewTimer() {
        Log.d(TAG, "createScheduledUpdateViewTimer");
        scheduledUpdateViewTimer = new Timer("scheduledUpdateViewTimer", false);
        try {
            // Fixed rate: first run after kRefreshRate seconds, then every kRefreshRate seconds
            // (4000 ms at the default).
            scheduledUpdateViewTimer.scheduleAtFixedRate(createScheduledUpdateViewTimerTask(), kRefreshRate * 1000, kRefreshRate * 1000);
        } catch (Exception ex) {
            Log.e(TAG, "exception: " + ex.getLocalizedMessage());
        }
    }

    private void destroyScheduledUpdateViewTimer() {
        if (scheduledUpdateViewTimer != null) {
            Log.d(TAG, "destroyScheduledUpdateViewTimer");
            scheduledUpdateViewTimer.cancel();
            scheduledUpdateViewTimer = null;
            scheduledUpdateViewTimerTask = null;
        }
    }

    private TimerTask createScheduledUpdateViewTimerTask() {
        Log.d(TAG, "createScheduledUpdateViewTimerTask");
        scheduledUpdateViewTimerTask = new TimerTask() {

            @Override
            public void run() {
                // init the ArrayLists
                tbrDiscoveryTimeMillis.clear();
                tbrPeripherals.clear();

                // for each discovery time...
                for (String btcode : discoveryTimeMillis.keySet()) {

                    // get the peripheral
                    PPLDiscoveredPeripheral peripheral = getOrRestorePeripheralWithBtcode(btcode);

                    // checks if it's available
                    boolean peripheralAvailable = checkAvailable(peripheral);

                    // if not
                    if (!peripheralAvailable) {

                        // mark it to be removed from the discoveredPeripherals list
                        Log.i(TAG, "ScheduledTask: marked " + btcode + " to be removed from discovered peripherals");
                        // The two lists stay index-aligned: entry i of each describes the same
                        // peripheral.
                        tbrDiscoveryTimeMillis.add(btcode);
                        tbrPeripherals.add(peripheral);
                    }
                }

                // now scan through the lists and remove
                for (int i = 0; i < tbrDiscoveryTimeMillis.size(); i++) {

                    // obtain array infos
                    String btcode = tbrDiscoveryTimeMillis.get(i);
                    PPLDiscoveredPeripheral peripheral = tbrPeripherals.get(i);

                    // remove from the lists
                    discoveryTimeMillis.remove(btcode);
                    // Removing the discovery time makes the next scan result for this btcode count
                    // as a new peripheral again.
                    discoveredBtcodes.remove(btcode);
                    discoveredPeripherals.remove(peripheral);

                    // notify
                    Intent intent = new Intent(ACTION_PERIPHERAL_LOST);
                    intent.putExtra(ACTION_GATT_ADDRESS_EXTRA, btcode);
                    sendBroadcast(intent);
                }

                if (tbrDiscoveryTimeMillis.size() > 0)
                    Log.i(TAG, "ScheduledTask: has removed " + tbrDiscoveryTimeMillis.size() + " peripherals");

                // reset the lists
                tbrDiscoveryTimeMillis.clear();
                tbrPeripherals.clear();
            }
        };

        return scheduledUpdateViewTimerTask;
    }

    /**
     * Class to be used for connection to Central Manager
     * (binding with service)
     *
     */
    public class LocalBinder extends Binder {
        /**
         * Clients bound in the same process receive the service object itself.
         */
        public PPLCentralManager getService() {
            return PPLCentralManager.this;
        }
    }

}
