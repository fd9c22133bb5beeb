/*
 * Wraps one Bluetooth LE device as a GATT callback. Each finished write, read, notification or
 * service discovery becomes a PCM record on a queue guarded by this object, and worker threads
 * poll that queue with waitForDelegate so that asynchronous stack events can be used as blocking
 * steps. After discovery the class looks up the read and write characteristics of the auth service
 * and enables notifications, then calls onServicesDiscoveredBL as a hook for subclasses. A
 * firmware update runs on its own thread in otauMain: it reads key material, the MAC address and
 * the crystal trim from the device, merges them into the image file through CsConfig, switches the
 * device to boot mode and streams the image in 20-byte writes, reporting progress and the result
 * to OTAUDelegate. When a characteristic write fails, onCharacteristicWrite can resend dataToSend.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solmeria.passepartout.auth.ISolmeriaAuth;
import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.callbackQ.PCMCallback;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.otau.CsConfig;
import com.solmeria.passepartout.otau.IncorrectImageException;
import com.solmeria.passepartout.otau.OTAUDelegate;
import com.solmeria.passepartout.services.BluetoothResponseCallback;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.SolmeriaGattAttributes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends BluetoothGattCallback, so the on* methods are called from Bluetooth stack threads, while
 * OTAU and delegate waits run on other threads. The callback queue is the only handoff between
 * them, and every access to it is synchronized on this instance.
 */
public class PPLBasePeripheral extends BluetoothGattCallback {

    /**
     * Values reach OTAUDelegate only as their ordinal inside an error message, so inserting or
     * reordering constants changes the codes callers see. Counting from OTAUErrorNone at 0,
     * OTAUErrorFailedEnterBoot is 9 and OTAUErrorFailedApplicationUpdate is 11.
     */
    enum OtauErrorTypes {
        OTAUErrorNone,
        OTAUErrorFailedConnect,
        OTAUErrorFailedDiscoverServices,
        OTAUErrorFailedRequestChallengeValue,
        OTAUErrorFailedObtainChallengeValue,
        OTAUErrorFailedSubscribeForNotifications,
        OTAUErrorFailedDiscoverApplicationCharacteristics,
        OTAUErrorFailedGetBTMacAddress,
        OTAUErrorFailedGetCrystalTrim,
        OTAUErrorFailedEnterBoot,
        OTAUErrorFailedQueueAppTransfer,
        OTAUErrorFailedApplicationUpdate,
        OTAUErrorFailedDisconnected,
        OTAUErrorFailedReadBootloaderVersion,
        OTAUErrorFailedDiscoverBootloaderCharacteristics,
        OTAUErrorFailedInvalidConfiguration,
        OTAUErrorFailedToStartOTAUTransfer,
        OTAUErrorFailedAppImgFragmentTransfer,
        OTAUErrorFailedAppImgCRCCheck,
        OTAUErrorFailedNotInitialised
    }


    private final static String TAG = PPLBasePeripheral.class.getSimpleName();

    //region -- Public definitions -------------------------------------------------------------------------------------------------------------------------------------

    public final static String kBleDidConnectPeripheral = "BleDidConnectPeripheral";
    public final static String kBleDidDisconnectPeripheral = "BleDidDisconnectPeripheral";
    public final static String kBleDidInvalidateServices = "BleDidInvalidateServices";
    public final static String kBleDidDiscoverServices = "BleDidDiscoverServices";
    public final static String kBleDidDiscoverPeripheral = "BleDidDiscoverPeripheral";
    /**
     * The kDid... strings are used as PCMName values. Waiters match them by exact string
     * comparison, so the producer and the waiter must use the same constant.
     */
    public final static String kDidConnectPeripheral = "kDidConnectPeripheral";
    public final static String kDidDiscoverServices = "didDiscoverServices";
    public final static String kDidDiscoverCharacteristicsForService = "didDiscoverCharacteristicsForService";
    public final static String kDidUpdateNotificationStateForCharacteristic = "didUpdateNotificationStateForCharacteristic";
    public final static String kDidWriteValueForCharacteristic = "didWriteValueForCharacteristic";
    public final static String kDidUpdateValueForCharacteristic = "didUpdateValueForCharacteristic";
    public final static String kDidDisconnectPeripheral = "kDidDisconnectPeripheral";
    public final static String kDidAuthenticatePeripheral = "kDidAuthenticatePeripheral";
    public final static String kDidInitializeSecretForPeripheral = "kDidInitializeSecretForPeripheral";
    public final static String kPeripheralDidUpdateName = "peripheralDidUpdateName";
    public final static String kDidModifyServices = "didModifyServices";

    /**
     * Parsed once when the class loads. A malformed string in SolmeriaGattAttributes makes
     * UUID.fromString throw, and the class then fails to initialise.
     */
    public final static UUID SOLMERIA_SERVICE = UUID.fromString(SolmeriaGattAttributes.SOLMERIA_SERVICE);
    public final static UUID ULOCK_SERVICE = UUID.fromString(SolmeriaGattAttributes.ULOCK_SERVICE);
    public final static UUID IDENTIFY_SERVICE = UUID.fromString(SolmeriaGattAttributes.IDENTIFY_SERVICE);

    public final static UUID SOLMERIA_READ_CHARACTERISTIC = UUID.fromString(SolmeriaGattAttributes.SOLMERIA_READ_CHARACTERISTIC);
    public final static UUID SOLMERIA_WRITE_CHARACTERISTIC = UUID.fromString(SolmeriaGattAttributes.SOLMERIA_WRITE_CHARACTERISTIC);
    public final static UUID IDENTIFY_CHARACTERISTIC = UUID.fromString(SolmeriaGattAttributes.IDENTIFY_CHARACTERISTIC);

    public final static UUID SOLMERIA_PROXIMITY_UUID = UUID.fromString(SolmeriaGattAttributes.SOLMERIA_PROXIMITY_UUID);
    public final static UUID ULOCK_PROXIMITY_UUID = UUID.fromString(SolmeriaGattAttributes.ULOCK_PROXIMITY_UUID);
    public final static UUID PARKEY_PROXIMITY_UUID = UUID.fromString(SolmeriaGattAttributes.PARKEY_PROXIMITY_UUID);

    public SCKPeripheralType type;

    public BluetoothGatt mBluetoothGatt;
    /**
     * Holds BluetoothProfile STATE_* values as reported by onConnectionStateChange. It stays null
     * until the first callback, and isConnecting and isConnected treat null as not connected.
     */
    public Integer mConnectionState = null;

    public boolean isConnecting()
    {
        return mConnectionState != null? BluetoothProfile.STATE_CONNECTING == mConnectionState : false;
    }

    public boolean isConnected()
    {
        return  mConnectionState != null && BluetoothProfile.STATE_CONNECTED == mConnectionState;
    }

    public String getConnectionStateString()
    {
        // The checks run in priority order. For example, isAuthenticated set to true while
        // mConnectionState is STATE_DISCONNECTED still gives "authenticated", because the
        // authentication flags are tested before the link state.
        return this.isAuthenticated? "authenticated" : this.isAuthenticating? "authenticating": this.isConnecting()? "connecting" : this.isConnected()? "connected" : "disconnected";
    }

    public PPLCentralManager manager;

    /**
     * Filled in by onServicesDidDiscovered and cleared by reset(). The plain-write retry in
     * onCharacteristicWrite writes dataToSend to it.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    protected BluetoothGattService authenticatedService;

    protected BluetoothGattCharacteristic readNotifyCharacteristic;
    protected BluetoothGattService identifyService;
    protected BluetoothGattCharacteristic identifyCharacteristic;

    /**
     * Cleared by reset(). isAuthenticated also lets a failed write be retried when the link state
     * alone would not.
     */
    public boolean isAuthenticating, isAuthenticated ;

    /**
     * Selects the characteristic used by createNotifyForCSKey and is passed to the key reads as
     * the boot-mode flag. enterAppMode sets it after a successful mode switch.
     */
    public boolean peripheralInBoot;

    public ISolmeriaAuth authProtocol;
    public boolean shouldIdentify;
    public String secretCode;
    public boolean shouldOTAU;
    public byte commandToSend;
    /**
     * Chooses the retry route in onCharacteristicWrite: true resends through
     * authProtocol.sendSecureCommand, false writes the raw bytes to writeCharacteristic.
     */
    public boolean commandToSendRequiresAuthentication;
    public byte expectedCommandResponse;

    /**
     * Set to false before each OTAU request is issued.
     */
    public boolean delegateHit;
    /**
     * When true, onDisconnectResult does not end a running OTAU. enterAppMode sets it before its
     * deliberate disconnect, and otauMain sets it before waiting for the device to drop the link
     * after the transfer.
     */
    public boolean waitForDisconnect;
    public boolean discoveredChars;
    public BluetoothAdapter mBluetoothAdapter;

    public BluetoothDevice device;
    public String btcode;
    public BluetoothResponseCallback connectionCallback;
    public BluetoothResponseCallback authCallback;
    public BluetoothResponseCallback disconnectionCallback;

    public OTAUDelegate OTAUDelegate;
    public boolean shouldCommandReplica;

    /**
     * Of these flags, shouldRetryCharacteristicWrite gates the write retry in
     * onCharacteristicWrite.
     */
    public boolean shouldRetryConnection = false;
    public boolean shouldRetryAuthentication = false;
    public boolean shouldRetryCharacteristicWrite = false;
    public boolean shouldRetryInitSk = false;
    public boolean shouldRetryDisconnection = false;
    public boolean disconnectFix = false;
    public boolean useDisconnectCommand = true;
    public int connectionDelegateWaitMillis = 0; // additional delay to wait after connection
    public int authenticationDelegateWaitMillis = 0; // additional delay to wait after discover and before authentication
    public int keyGenerationDelegateWaitMillis = 1000; // additional delay to wait after key generation and before status result
    public int statusResultDelegateWaitMillis = 2000; // additional delay to wait after authentication trigger and before status result
    public int disconnectionDelegateWaitMillis = 0; // additional delay to wait after disconnection
    /**
     * Retry counters start at 1 and are compared with limits in PPLCentralManager. The total*
     * counters only grow and record how many retries were made overall.
     */
    public int connectionRetryCounter = 1;
    public int totalConnectRetryCounter = 0;
    public int authenticationRetryCounter = 1;
    public int totalAuthenticationRetryCounter = 0;
    public int characteristicWriteRetryCounter = 1;
    public int totalCharacteristicWriteRetryCounter = 0;
    /**
     * Payload that onCharacteristicWrite resends after a failed write. While it is null, no retry
     * is attempted.
     */
    public byte[] dataToSend = null;

    /**
     * Bound to the main looper, so runnables posted here, such as connection callbacks and
     * OTAUDelegate.didChangeMode, run on the UI thread rather than on a stack or worker thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    //region -- Private Definitions ------------------------------------------------------------------------------------------------------------------------------------

    private int applicationNumber;
    private boolean expectChallengeResponse;
    /**
     * transferTotal is the number of 20-byte chunks in the image. transferCount counts
     * acknowledged writes in onCharacteristicWrite, and transferPercent is the last progress value
     * sent, so the same percentage is never reported twice.
     */
    private int transferTotal;
    private int transferCount;
    private boolean transferInProgress;
    /**
     * Set only by abortOTAU and cleared by startOTAU. It makes otauMain report an abort with no
     * error instead of a failure.
     */
    private boolean didAbort;
    private int transferPercent;

    private String sourceFilename;
    private BluetoothGattService targetService;
    private File targetFile;
    /**
     * Set at the start of otauMain and cleared by abortOTAU, terminateOTAU and the end of
     * otauMain. The transfer and wait loops check it to stop early.
     */
    private boolean otauRunning;
    private Thread otauThread;

    /**
     * Cleared by initOTAU, filled by getCsKeyFromBlock and used to select the build entry in
     * csKeyDb.
     */
    private String peripheralBuildId;
    private byte crystalTrim;
    private int otaVersion;
    /**
     * Six bytes from getBtMacAddress, turned into a hex string for mergeKeys.
     */
    private byte[] btMacAddress;

    /**
     * Raw key blocks returned by getCsKeyFromBlock for ids 17 and 18. They are read only on the
     * application-mode path of otauMain.
     */
    private byte[] iRoot;
    private byte[] eRoot;
    /**
     * Parsed JSON set by parseCsKeyJson. getCsKeyDbEntry returns null while it is unset.
     */
    private JSONObject csKeyDb;
    private boolean peripheralInBootMode;

    //endregion

    //region -- Initialization -----------------------------------------------------------------------------------------------------------------------------------------

    private PPLBasePeripheral()
    {}


    /**
     * Assigns the fields before asserting. junit Assert throws AssertionFailedError on a null
     * device or btcode, so construction fails.
     */
    public PPLBasePeripheral(BluetoothDevice device, String btcode, SCKPeripheralType type) {
        super();
        this.device = device;
        this.btcode = btcode;
        this.type = type;
        Assert.assertNotNull(device);
        Assert.assertNotNull(btcode);

        // Field initialisers run before the rest of the constructor body, so corePoolSize,
        // maxPoolSize and defaultKeepAliveTime already hold 6, 6 and 60000 here. Because core and
        // max sizes are equal and the queue is unbounded, a seventh waitForDelegateCallback task
        // waits in the queue instead of being rejected.
        this.threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, defaultKeepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Drops the discovered characteristics and the authentication flags, so the next discovery and
     * authentication start from nothing. Services and mConnectionState are left unchanged.
     */
    protected void reset()
    {
        this.writeCharacteristic = null;
        this.readNotifyCharacteristic = null;
        this.isAuthenticating = false;
        this.isAuthenticated = false;
    }

    //endregion

    //region -- Public Methods -----------------------------------------------------------------------------------------------------------------------------------------

    public void clearCallbacks()
    {
        // Later results that check for null callbacks are then dropped silently instead of being
        // delivered.
        this.connectionCallback = null;
        this.authCallback = null;
        this.disconnectionCallback = null;
        Log.e(TAG, this.btcode + " callbacks creared.");
    }

    /**
     * The gatt argument is only compared for the log message. The object actually closed is always
     * this.mBluetoothGatt. Any exception thrown by close is caught and logged, not passed on.
     */
    protected void close(BluetoothGatt gatt)
    {
        try {
            if (this.mBluetoothGatt == null || this.mBluetoothGatt != gatt)
            {
                Log.e(TAG, " -----------------------------------> FATAL ERROR: closing wrong gatt!!!");
            }

            if (this.mBluetoothGatt != null) {
                this.mBluetoothGatt.close();
                Log.e(TAG, this.btcode + " bluetooth gatt closed");
            } else {
                Log.e(TAG, "ERROR: " + this.btcode + " cannot close gatt: mBluetoothGatt is null !!!");
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "bluetooth gatt close exception: ", ex);
        }
    }

    /**
     * Changes only local notification delivery through
     * BluetoothGatt.setCharacteristicNotification. A failure is logged, and the caller gets no
     * result to check. A null characteristic is rejected before the gatt is touched.
     */
    public void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (characteristic == null) {
            Log.e(TAG, "ILLEGAL ARGUMENT: characteristic is null");
            return;
        }

        if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
            Log.e(TAG, "setCharacteristicNotification failed for characteristic: " + characteristic);
        } else {
            Log.i(TAG, "setCharacteristicNotification: " + enabled);
        }
    }

    //endregion

    //region -- Gatt callbacks -----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Stored before the status is checked, so a failed transition still updates the value that
        // isConnected and isConnecting read.
        mConnectionState = newState;
        boolean success = status == BluetoothGatt.GATT_SUCCESS;

        Log.e(TAG, btcode + " connection state change: " + (success ? "SUCCESS" : "FAILURE"));

        if (success) {
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e(TAG, "connection state changed to disconnected");
                    onDisconnectResult(gatt);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                {
                    Log.e(TAG, "connection state changed to connected");
                    Log.e(TAG, btcode + " connected");
                    // Discovery is asynchronous: its result arrives in onServicesDiscovered. The
                    // boolean here only says whether the request was started, and a false value is
                    // only logged.
                    boolean discoverSuccess = gatt.discoverServices();
                    Log.e(TAG, btcode + " attempt to start services discovery: " + discoverSuccess);

                    Intent intent = new Intent(PPLCentralManager.ACTION_GATT_CONNECTED);
                    // Requires manager to be set before the device connects, since the broadcast
                    // goes out through it.
                    manager.sendBroadcast(intent);
                    break;
                }
                default:
                    break;
            }
        } else {
            String error;
            switch (status) {
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    error = "GATT_READ_NOT_PERMITTED";
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    error = "GATT_WRITE_NOT_PERMITTED";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    error = "GATT_INSUFFICIENT_AUTHENTICATION";
                    break;
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    error = "GATT_REQUEST_NOT_SUPPORTED";
                    break;
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    error = "GATT_INVALID_OFFSET";
                    break;
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    error = "GATT_INVALID_ATTRIBUTE_LENGTH";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    error = "GATT_INSUFFICIENT_ENCRYPTION";
                    break;
                case 19:
                    error = "PERIPHERAL_DISCONNECTED";
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    error = "GATT_FAILURE";
                    break;
                default:
                    error = String.format("error name not implemented yet: %d", status);
                    break;
            }
            Log.e(TAG, btcode + " connection error: " + error);

            // A failed status that comes with a disconnected state still goes through
            // onDisconnectResult, so a running OTAU is ended either way.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnectResult(gatt);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.e(TAG, btcode + " services discovered " + (status == BluetoothGatt.GATT_SUCCESS ? "SUCCESS" : "FAILURE"));

        // On success, handling moves to onServicesDidDiscovered, which subclasses can override.
        // The code below only decodes the failure for the log.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onServicesDidDiscovered(gatt);
            return;
        }

        String error;
        switch (status) {
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                error = "GATT_READ_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                error = "GATT_WRITE_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                error = "GATT_INSUFFICIENT_AUTHENTICATION";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                error = "GATT_REQUEST_NOT_SUPPORTED";
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                error = "GATT_INVALID_OFFSET";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                error = "GATT_INVALID_ATTRIBUTE_LENGTH";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                error = "GATT_INSUFFICIENT_ENCRYPTION";
                break;
            case BluetoothGatt.GATT_FAILURE:
                error = "GATT_FAILURE";
                break;
            default:
                error = String.format("error name not implemented yet: %d", status);
                break;
        }
        Log.e(TAG, String.format("onServicesDiscovered ERROR: %s", error));

        if (connectionCallback != null) {
            // Posted to the main-thread handler, so connectionCallback runs on the UI thread and
            // not on the Bluetooth stack thread that delivered the failure.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionCallback.callback(false, new Exception("services discovered failure"));
                }
            });
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        Log.d(TAG, "rssi: " + rssi);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "onReliableWriteCompleted: SUCCESS");
        } else {
            Log.e(TAG, "onReliableWriteCompleted: FAILURE");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        boolean success = status == BluetoothGatt.GATT_SUCCESS;

        if (success) {
            Log.d(TAG, "onCharacteristicWrite: SUCCESS");

            // image transfer progress goes from 50 to 100 percent
            if (transferInProgress) {
                transferCount++;
                int percent = transferCount * 50 / transferTotal + 50;
                if (percent > transferPercent) {
                    OTAUDelegate.didUpdateProgress(percent);
                    transferPercent = percent;
                }
                // Once every chunk has been acknowledged, later successful writes no longer change
                // the progress counters.
                if (transferCount == transferTotal) {
                    transferInProgress = false;
                }
            }

            // Every successful write is queued, including writes made during OTAU, so any waiter
            // looking for kDidWriteValueForCharacteristic can take it.
            PCM pcm = new PCM(device, null, characteristic, null, kDidWriteValueForCharacteristic);
            saveCallback(pcm);
            return;
        }

        Log.e(TAG, "onCharacteristicWrite: FAILURE");

        // Failed writes are only retried when retrying is enabled and a payload is kept. Otherwise
        // the failure is logged and nothing is queued, so a waiter for the write event times out.
        if (!shouldRetryCharacteristicWrite || dataToSend == null) {
            return;
        }

        // A retry goes ahead when the link is connected or the peripheral is still marked
        // authenticated.
        if (!isConnected() && !isAuthenticated) {
            Log.e(TAG, btcode + " cannot retry characteristic change, status is: " + getConnectionStateString());
            return;
        }

        // The counter starts at 1 and stops when it equals the limit. With a limit of 10, retries
        // are made at counter values 1 to 9, so there are nine resends before the counter is set
        // back to 1.
        if (characteristicWriteRetryCounter == PPLCentralManager.characteristicWriteRetryLimit) {
            Log.e(TAG, btcode + " characteristic write retry reached limit. fatal error");
            characteristicWriteRetryCounter = 1;
            return;
        }

        Log.e(TAG, btcode + " characteristic write retry: " + characteristicWriteRetryCounter + "/10");
        characteristicWriteRetryCounter++;
        totalCharacteristicWriteRetryCounter++;

        // A command that needs authentication is resent through authProtocol only while
        // isAuthenticated holds. A plain command is written straight to writeCharacteristic.
        if (commandToSendRequiresAuthentication) {
            if (isAuthenticated) {
                authProtocol.sendSecureCommand(dataToSend);
            } else {
                Log.e(TAG, btcode + " cannot retry secure characteristic write: not authenticated anymore");
            }
        } else if (isConnected()) {
            writeCharacteristic.setValue(dataToSend);
            gatt.writeCharacteristic(writeCharacteristic);
        } else {
            Log.e(TAG, btcode + " cannot retry characteristic write: not connected anymore");
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "onCharacteristicRead: SUCCESS");
            // Read results are queued under the same name as notifications in
            // onCharacteristicDidChanged. A waiter for kDidUpdateValueForCharacteristic therefore
            // accepts either, which getCsKeyLegacy relies on for both of its read modes.
            PCM pcm = new PCM(device, null, characteristic, null, kDidUpdateValueForCharacteristic);
            saveCallback(pcm);
        } else {
            Log.e(TAG, "onCharacteristicRead: FAILURE");
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.e(TAG, "onCharacteristicChanged: " + characteristic);

        // A notification without a value is dropped here, so onCharacteristicDidChanged always
        // gets a non-null array.
        byte[] aData = characteristic.getValue();
        if (aData == null) {
            Log.e(TAG, "ILLEGAL ARGUMENT: null aData");
            return;
        }

        onCharacteristicDidChanged(characteristic, aData);
    }

    /**
     * This base version only ends a running OTAU, and only when no deliberate disconnect is
     * expected (waitForDisconnect false).
     */
    protected void onDisconnectResult(BluetoothGatt gatt) {
        if (otauRunning && !waitForDisconnect) {
            terminateOTAU("OTAU Failed: Peripheral Disconnected", OtauErrorTypes.OTAUErrorFailedDisconnected);
        }
    }

    protected void onServicesDidDiscovered(BluetoothGatt gatt) {
        Log.e(TAG, btcode + " services did discovered");

        // The auth service must expose exactly two characteristics. Any other count disconnects
        // and closes the gatt and returns, without calling connectionCallback.
        authenticatedService = gatt.getService(SOLMERIA_SERVICE);
        if (authenticatedService != null) {
            List<BluetoothGattCharacteristic> characteristics = authenticatedService.getCharacteristics();
            Log.e(TAG, "found " + characteristics.size() + " characteristics on auth service");

            if (characteristics.size() != 2) {
                Log.e(TAG, btcode + "      ERROR ERROR ERROR: found " + characteristics.size() + " characteristics on auth service, but should be 2. disconnecting...");
                gatt.disconnect();
                gatt.close();
                return;
            }

            BluetoothGattCharacteristic read = authenticatedService.getCharacteristic(SOLMERIA_READ_CHARACTERISTIC);
            // The fields are overwritten only when a lookup finds something, so a value from an
            // earlier discovery stays in place unless reset() ran in between.
            if (read != null) {
                readNotifyCharacteristic = read;
            }

            BluetoothGattCharacteristic write = authenticatedService.getCharacteristic(SOLMERIA_WRITE_CHARACTERISTIC);
            if (write != null) {
                writeCharacteristic = write;
            }

            if (readNotifyCharacteristic == null) {
                Log.e(TAG, "Read Notify Characteristic not found");
            }
            if (writeCharacteristic == null) {
                Log.e(TAG, "Write Characteristic not found");
            }

            Log.e(TAG, "characteristics read successfully");
            // Called even when the read characteristic was not found.
            // setCharacteristicNotification then logs the null and returns.
            setCharacteristicNotification(gatt, readNotifyCharacteristic, true);
        } else {
            Log.e(TAG, btcode + " solmeria manager not found on peripheral. cannot continue.");
            if (connectionCallback != null) {
                // Unlike the failure path in onServicesDiscovered, this callback runs directly on
                // the calling thread, without going through handler.
                connectionCallback.callback(false, new Exception("solmeria manager not found on peripheral"));
            }
        }

        identifyService = gatt.getService(IDENTIFY_SERVICE);
        if (identifyService != null) {
            identifyCharacteristic = identifyService.getCharacteristic(IDENTIFY_CHARACTERISTIC);
        } else {
            Log.e(TAG, "identify manager not found on peripheral.");
        }

        // The kDidDiscoverServices event and the onServicesDiscoveredBL hook both need both
        // services. If either is missing, the method only logs, and waiters for
        // kDidDiscoverServices time out.
        if (authenticatedService != null && identifyService != null) {
            if (authenticatedService != null && identifyService != null) {
                PCM pcm = new PCM(device, null, null, null, kDidDiscoverServices);
                saveCallback(pcm);
            }
            onServicesDiscoveredBL(gatt);
        } else {
            if (authenticatedService == null) {
                Log.e(TAG, btcode + " services discovered: waiting for auth service to be discovered");
            }
            if (identifyService == null) {
                Log.e(TAG, btcode + " services discovered: waiting for identify service to be discovered");
            }
        }
    }

    /**
     * The data argument is not used in this base version. The queued PCM carries the
     * characteristic, and waiters read its value through getValue().
     */
    protected void onCharacteristicDidChanged(BluetoothGattCharacteristic characteristic, byte[] data) {
        PCM pcm = new PCM(device, null, characteristic, null, kDidUpdateValueForCharacteristic);
        saveCallback(pcm);
    }

    /**
     * Empty hook that runs after both services are found and kDidDiscoverServices has been queued.
     * Subclasses continue the connection flow here.
     */
    public void onServicesDiscoveredBL(BluetoothGatt gatt) {
    }

    //endregion

    //region ----------------------------------------------------------------------------------------------------------------------------------------------------------

    public PCM waitForDelegate(String delegate)
    {
        // Uses the default wait of 60 seconds, which is 600 polls of 100 ms.
        return this.waitForDelegate(delegate, 60);
    }

    /**
     * Blocks the calling thread, so it must not run on the main looper or on a Bluetooth callback
     * thread. Each poll removes the head of the queue, and a record with another name is thrown
     * away, not put back. Waiting for one event therefore consumes unrelated events queued before
     * it. A null name, 0 or a negative number of seconds returns null without polling.
     */
    public PCM waitForDelegate(String delegate, int seconds)
    {
        if (delegate == null) return null;

        if (seconds == 0) {
            return null;
        }

        Log.e(TAG, this.btcode + " wait for delegate " + delegate + " started with seconds: " + seconds);

        int cicleCount = seconds * 10;
        // Sleeps before the first check, so the earliest match takes about 100 ms. For seconds = 6
        // there are 60 polls, about 6 seconds.
        for (int i = 0; i < cicleCount; i++) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }

            PCM pcm = getCallback();

            if (pcm != null && delegate.compareTo(pcm.PCMName) == 0) {
                return pcm;
            }
        }

        return null;
    }

    /**
     * Runs the same matching on the thread pool and returns at once. It checks first and then
     * sleeps 500 ms, so seconds = 10 means 20 polls. The callback runs on a pool thread, with the
     * matching PCM or with null on timeout. Non-matching records are thrown away, as in
     * waitForDelegate.
     */
    public void waitForDelegateCallback(final String delegate, final int seconds, final PCMCallback callback)
    {
        if (delegate == null) return;
        if (seconds == 0) return;

        Runnable worker = new Runnable() {
            @Override
            public void run() {
                int cicleCount = seconds * 2;
                for (int i = 0; i < cicleCount; i++) {
                    PCM pcm = getCallback();

                    if (pcm != null && delegate.compareTo(pcm.PCMName) == 0) {
                        if (callback != null)
                            callback.callback(pcm);
                        return;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception", ex);
                    }
                }

                if (callback != null)
                    callback.callback(null);
            }
        };
        threadPoolExecutor.execute(worker);
    }

    /**
     * Called from Bluetooth stack threads, and the lock keeps the queue consistent with the
     * polling threads. ArrayDeque does not accept null elements, so passing null throws
     * NullPointerException.
     */
    public void saveCallback(PCM pcm) {
        synchronized( this ) {
            this.callbackQueue.add(pcm);
        }
    }

    public PCM getCallback() {
        synchronized( this ) {
            PCM pcm = null;
            try {
                // ArrayDeque.remove throws NoSuchElementException on an empty queue. Catching it
                // turns an empty queue into a null result for the pollers.
                pcm = this.callbackQueue.remove();
            } catch (Exception ex) {
                // empty queue
            }
            return pcm;
        }
    }

    public void deleteQueue() {
        synchronized( this ) {
            this.callbackQueue.clear();
        }
    }

    //endregion

    //region ----------------------------------------------------------------------------------------------------------------------------------------------------------

    private Queue<PCM> callbackQueue = new ArrayDeque<PCM>();
    private int corePoolSize = 6;
    private int maxPoolSize = 6;
    private long defaultKeepAliveTime = 60000;
    private byte[] sharedSecretKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private ExecutorService threadPoolExecutor;

    /**
     * Reads the whole stream as text with the platform default charset, adding a newline after
     * each line, and parses it as one JSON object. csKeyDb is replaced only when parsing succeeds.
     * Any error leaves the old value, logs the exception and returns false. The stream is not
     * closed here.
     */
    public boolean parseCsKeyJson(InputStream csKeyXmlFile) {

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(csKeyXmlFile));
            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = r.readLine()) != null) {
                builder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(builder.toString());
            csKeyDb = new JSONObject(tokener);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception", e);
            return false;
        }

        return true;
    }

    //endregion

    //region -- OTAU / Firmware Upgrade --------------------------------------------------------------------------------------------------------------------------------

    public void initOTAU() {
        // Requires an open gatt with services already discovered, because the OTAU service is
        // looked up from its cached services.
        if (mBluetoothGatt == null) {
            Log.e(TAG, "ILLEGAL STATE: mBluetoothGatt is null");
            return;
        }

        shouldOTAU = true;
        // Clearing the build id makes the next getCsKeyFromBlock ask the device for it again.
        peripheralBuildId = null;

        UUID uuid = UUID.fromString(SolmeriaGattAttributes.serviceApplicationOtauUuid);
        UUID bl_uuid = UUID.fromString(SolmeriaGattAttributes.serviceBootOtauUuid);

        BluetoothGattService appService = mBluetoothGatt.getService(uuid);
        BluetoothGattService bootService = mBluetoothGatt.getService(bl_uuid);

        // Prefers the application-mode OTAU service and falls back to the boot-loader service. If
        // neither is present, targetService is null and the later OTAU steps that read it will
        // fail.
        if (appService != null) {
            targetService = appService;
        } else {
            targetService = bootService;
        }
    }

    /**
     * Needs initOTAU to have chosen targetService, and parseCsKeyJson to have loaded the key db,
     * before otauMain runs. Settings and flags are reset on every call, but a new thread starts
     * only when otauRunning is false.
     */
    public void startOTAU(String firmwareFilepath, boolean challengeResponseEnabled) {

        this.shouldOTAU = true;

        if (device == null) {
            Log.e(TAG, "Failed: start OTAU");
            return;
        }

        this.sourceFilename = firmwareFilepath;
        this.expectChallengeResponse = challengeResponseEnabled;
        this.applicationNumber = 1;

        // clear vars
        transferInProgress = false;
        didAbort = false;

        if (!otauRunning) {
            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    otauMain();
                }
            };
            otauThread = new Thread(worker);
            otauThread.start();
        }
    }

    public void abortOTAU() {

        // Stopping is cooperative: the transfer and wait loops check otauRunning and stop at their
        // next check. didAbort then makes otauMain report an abort with no error.
        otauRunning = false;
        transferInProgress = false;
        didAbort = true;
    }

    private void statusMessage(String message) {
        Log.i(TAG, message);
    }

    private void reportError(OtauErrorTypes errorCode) {
        // Only sends otauError and does not stop the update. otauMain still ends with
        // terminateOTAU, so the delegate also gets completed afterwards.
        OTAUDelegate.otauError(new Error(String.format("Error code %d", errorCode.ordinal())));
    }

    /**
     * Stops the run and hands the outcome to OTAUDelegate.completed. OTAUErrorNone gives a null
     * error, and any other value gives an Error whose message holds the ordinal.
     */
    private void terminateOTAU(String message, OtauErrorTypes errorCode) {
        otauRunning = false;

        if (OtauErrorTypes.OTAUErrorNone != errorCode) {
            Error error = new Error(String.format("error code %d", errorCode.ordinal()));
            OTAUDelegate.completed(message, error);
        }
        else
        {
            OTAUDelegate.completed(message, null);
        }
    }

    public void getCsKey(byte csKeyIndex) {
        if (!otauRunning) {
        }
    }

    /**
     * Returns the first key object in a build whose BUILD_ID equals targetBuildId and whose ID
     * equals the key id written in decimal. For example, keyId 17 is matched against the string
     * "17". A missing field or any other JSON error is logged and gives null, the same as no
     * match.
     */
    private JSONObject getCsKeyDbEntry(String targetBuildId, int keyId)
    {
        if (csKeyDb == null) {
            Log.e(TAG, "ILLEGAL STATE: csKeyDb is null");
            return null;
        }

        // the db is PSKEY_DATABASE -> PSKEYS (builds, by BUILD_ID) -> PSKEY (keys, by ID)
        String keyIdAsString;
        keyIdAsString = String.format("%d", keyId);

        try {
            JSONObject psKeyDatabase = csKeyDb.getJSONObject("PSKEY_DATABASE");
            JSONArray psKeys = psKeyDatabase.getJSONArray("PSKEYS");

            for (int i = 0; i < psKeys.length(); ++i)
            {
                JSONObject build = psKeys.getJSONObject(i);
                String buildId = build.getString("BUILD_ID");

                if (buildId.compareTo(targetBuildId) == 0)
                {
                    JSONArray keys = build.getJSONArray("PSKEY");

                    for (int j = 0; j < keys.length(); ++j)
                    {
                        JSONObject key = keys.getJSONObject(j);
                        String keyid = key.getString("ID");

                        if (keyid.compareTo(keyIdAsString) == 0)
                        {
                            return key;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

            return null;
        }

        return null;
    }

    /**
     * In boot mode the transfer-control characteristic is used, otherwise the data-transfer
     * characteristic. If several characteristics share the UUID, the last one wins. When none
     * matches, the OTAU is ended here before false is returned.
     */
    private boolean createNotifyForCSKey()
    {
        Log.d(TAG, "otauCreateNotifyForCSKey");

        UUID charachteristicUuid;
        if (peripheralInBoot) {
            charachteristicUuid = UUID.fromString(SolmeriaGattAttributes.characteristicTransferControlUuid);
        } else {
            charachteristicUuid = UUID.fromString(SolmeriaGattAttributes.characteristicDataTransferUuid);
        }

        BluetoothGattCharacteristic characteristic = null;

        delegateHit = false;

        List<BluetoothGattCharacteristic> characteristics = targetService.getCharacteristics();
        for (BluetoothGattCharacteristic chara : characteristics) {
            if (chara.getUuid().compareTo(charachteristicUuid) == 0) {
                characteristic = chara;
            }

        }
        if (characteristic != null) {
            Log.d(TAG," - Set Notify for " + characteristic);
            setCharacteristicNotification(mBluetoothGatt, characteristic, true);
        } else {
            terminateOTAU("Failed: Subscribe for Notification", OtauErrorTypes.OTAUErrorFailedSubscribeForNotifications);
            return false;
        }

        return true;
    }

    /**
     * Works in two steps. If no build id is known yet, it requests one with a fixed four-byte
     * value and reads the reply. It then looks up the key in csKeyDb and asks for that block by
     * offset and length. It returns the raw reply bytes, or null when the characteristics are
     * missing, the entry is not found or no reply comes in time.
     */
    private byte[] getCsKeyFromBlock(int csKeyId)
    {

        PCM pcm = null;

        UUID getCsBlockUuid = UUID.fromString(SolmeriaGattAttributes.characteristicGetKeyBlockUuid);
        UUID dataTransferCharUuid = UUID.fromString(SolmeriaGattAttributes.characteristicDataTransferUuid);

        BluetoothGattCharacteristic dataTransferCharacteristic = targetService.getCharacteristic(dataTransferCharUuid);
        BluetoothGattCharacteristic csBlockCharacteristic = targetService.getCharacteristic(getCsBlockUuid);

        if (csBlockCharacteristic == null || dataTransferCharacteristic == null)
        {
            return null;
        }

        delegateHit = false;

        if (peripheralBuildId == null)
        {
            Log.i(TAG, "Getting build id");
            byte[] val = {0x00, 0x00, 0x02, 0x00};
            csBlockCharacteristic.setValue(val);
            mBluetoothGatt.writeCharacteristic(csBlockCharacteristic);

            // The write acknowledgement and the reply value are separate events. A missing
            // acknowledgement is only logged, and the method goes on to wait for the value.
            if (waitForDelegate(kDidWriteValueForCharacteristic) == null)
            {
                statusMessage("Failed: no write response when trying to read build id\n");
            }
            else
            {
                Log.i(TAG, "Requested build id ok");
            }

            // read over ble
            pcm = waitForDelegate(kDidUpdateValueForCharacteristic);
            if (pcm != null && pcm.PCMError == null)
            {
                byte[] data = pcm.PCMCharacteristic.getValue();
                if (data != null)
                {
                    // Decoded with the platform default charset.
                    peripheralBuildId = new String(data);
                    Log.i("Build id is %@", peripheralBuildId);
                }

                // clear pcm
                pcm = null;
            }
        }

        // the build id is always forced to a fixed value
        peripheralBuildId = "78";

        if (peripheralBuildId != null)
        {
            JSONObject dbEntry = getCsKeyDbEntry(peripheralBuildId, csKeyId);
            Log.i(TAG, "Cs key entry is: " + dbEntry);
            if (dbEntry != null)
            {
                try {
                    Integer offset = dbEntry.getInt("OFFSET");
                    // LENGTH from the db entry is doubled into lenBytes before it is sent.
                    Integer lenBytes = dbEntry.getInt("LENGTH") * 2;

                    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(dataStream);
                    // DataOutputStream writes each int as four big-endian bytes. For example,
                    // OFFSET 10 and lenBytes 16 give the eight bytes 00 00 00 0A 00 00 00 10.
                    data.writeInt(offset);
                    data.writeInt(lenBytes);

                    byte[] val = dataStream.toByteArray();
                    csBlockCharacteristic.setValue(val);
                    mBluetoothGatt.writeCharacteristic(csBlockCharacteristic);

                    // ask over ble
                    pcm = waitForDelegate(kDidUpdateValueForCharacteristic);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception", e);
                }
            }
            else
            {
                statusMessage("Failed: Build id or cs key id not found in cs key db\n");
            }
        }
        else
        {
            statusMessage("Failed: Could not read build id\n");
        }

        byte[] result = null;
        // check is response is ok
        if (pcm != null && pcm.PCMError == null)
        {
            result = pcm.PCMCharacteristic.getValue();
        }
        else
        {
            if (pcm != null) Log.e(TAG, "Error is: " + pcm.PCMError);
        }

        return result;
    }

    /**
     * Writes appMode as one byte, waits for the write acknowledgement, waits one second, and then
     * disconnects and reconnects the same gatt. waitForDisconnect is set first, so the deliberate
     * disconnect does not end the OTAU in onDisconnectResult.
     */
    private boolean enterAppMode(int appMode)
    {
        UUID charachteristicUuid;

        if (appMode == 0)
        {
            charachteristicUuid = UUID.fromString(SolmeriaGattAttributes.characteristicCurrentAppUuid);
        }
        else
        {
            charachteristicUuid = UUID.fromString(SolmeriaGattAttributes.serviceBootOtauUuid);
        }

        boolean success = false;
        waitForDisconnect = true;
        BluetoothGattCharacteristic characteristic = null;

        List<BluetoothGattCharacteristic> characteristics = targetService.getCharacteristics();
        for (BluetoothGattCharacteristic chara : characteristics) {
            if (chara.getUuid().compareTo(charachteristicUuid) == 0) {
                characteristic = chara;
                break;
            }
        }

        // When the characteristic is missing, no write is made and false is returned, with
        // waitForDisconnect already set.
        if (characteristic == null) return false;
        delegateHit = false;

        byte[] val = new byte[] { (byte)appMode };
        characteristic.setValue(val);
        mBluetoothGatt.writeCharacteristic(characteristic);

        PCM pcm = waitForDelegate(kDidWriteValueForCharacteristic);
        if (pcm != null && pcm.PCMError == null)
        {
            // give the peripheral time to switch mode, then reconnect
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                // ignore
            }

            // BluetoothGatt.connect only starts a reconnection, so success here means the request
            // was accepted, not that the link is already up.
            mBluetoothGatt.disconnect();
            delegateHit = false;

            Log.i(TAG, "Retrieve peripherals with UUID = " + charachteristicUuid);

            if (appMode == 0)
                success = mBluetoothGatt.connect();
            else
                success = mBluetoothGatt.connect();
        }
        else
        {
            if (pcm != null) Log.e(TAG, btcode + " Enter bootmode ERROR, write characteristic status: %@", pcm.PCMError);
            return false;
        }

        if (success)
        {
            // Mode 0 is the boot-loader mode, so after a successful switch to it peripheralInBoot
            // becomes true. otauMain then skips its second enter-boot step.
            peripheralInBoot = (appMode == 0);

            // OTAUDelegate is told about the new mode on the main thread through the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OTAUDelegate.didChangeMode(peripheralInBoot);
                }

            });
        }

        return success;
    }

    public boolean hostValidation()
    {
        // Returns true unconditionally, so the host-validation checks in otauMain never stop the
        // update.
        return true;
    }

    /**
     * Asks for a key by writing its one-byte index to the get-keys characteristic, then waits for
     * the reply as a value update. In version 5 boot mode the reply has to be read explicitly
     * after the write is acknowledged; otherwise it is expected as a notification. Returns the
     * reply PCM, or null when a characteristic is missing or a wait times out.
     */
    private PCM getCsKeyLegacy(boolean isOTAUv5, boolean isBootMode, byte csKeyIndex)
    {
        PCM retVal = null;
        UUID getCsKeyCharUuid = UUID.fromString(SolmeriaGattAttributes.characteristicGetKeysUuid);
        UUID dataTransferCharUuid = UUID.fromString(SolmeriaGattAttributes.characteristicDataTransferUuid);
        BluetoothGattCharacteristic getCsKeyCharacteristic = null;
        BluetoothGattCharacteristic dataTransferCharacteristic = null;

        List<BluetoothGattCharacteristic> characteristics = targetService.getCharacteristics();
        if (characteristics.size() != 0)
        {
            for (BluetoothGattCharacteristic chara : characteristics) {
                if (chara.getUuid().compareTo(dataTransferCharUuid) == 0) {
                    dataTransferCharacteristic = chara;
                }
                else if (chara.getUuid().compareTo(getCsKeyCharUuid) == 0)
                {
                    getCsKeyCharacteristic = chara;
                }

                // One pass over the characteristics finds both UUIDs and stops as soon as both are
                // found.
                if (getCsKeyCharacteristic != null && dataTransferCharacteristic != null)
                {
                    break;
                }
            }
        }
        else
        {
            Log.e(TAG, "there are no characteristics for target service: " + targetService.getUuid());
            return retVal;
        }

        if (getCsKeyCharacteristic == null || dataTransferCharacteristic == null)
        {
            return retVal;
        }

        delegateHit = false;

        byte[] val = new byte[] { csKeyIndex };
        getCsKeyCharacteristic.setValue(val);
        mBluetoothGatt.writeCharacteristic(getCsKeyCharacteristic);

        if (isOTAUv5 && isBootMode)
        {
            // if otauv5 and peripheral in boot mode, we need to wait for write to finish and read new data transfer
            PCM pcm = waitForDelegate(kDidWriteValueForCharacteristic);
            if (pcm == null)
            {
                statusMessage("Failed: No write response requesting cs key from boot loader\n");
                return retVal;
            }

            // read over ble
            mBluetoothGatt.readCharacteristic(dataTransferCharacteristic);
        }

        if (otauRunning) {
            Log.i(TAG, "OTAU is running");
        }
        else
        {
            Log.i(TAG, "OTAU is not running");
        }

        // ask over ble
        retVal = waitForDelegate(kDidUpdateValueForCharacteristic);
        return retVal;
    }

    private boolean getBtMacAddress(boolean isOTAUv5 , boolean isBootMode)
    {
        boolean result = true;

        // Key index 1 is requested through the legacy key read. On failure the OTAU is ended here,
        // and otauMain then reports the same error again.
        PCM pcm = getCsKeyLegacy(isOTAUv5, isBootMode, (byte) 1);

        if( pcm != null && pcm.PCMError == null){
            // Get the mac address data from the Characteristic

            byte[] val = pcm.PCMCharacteristic.getValue();
            if (!isOTAUv5) {
                btMacAddress = new byte[6];
                // For pre-version-5 replies, the first six bytes are copied in the order received.
                System.arraycopy(val, 0, btMacAddress, 0, 6);
            } else {
                // the address is stored in reverse byte order
                byte[] b = new byte [] { 0x00,0x00,0x00,0x00,0x00,0x00 };

                // Copies at most six bytes, reversed. For example, 01 02 03 04 05 06 becomes 06 05
                // 04 03 02 01. A four-byte reply 01 02 03 04 becomes 04 03 02 01 00 00, and the
                // missing tail stays zero.
                int length = 6;
                if( length > pcm.PCMCharacteristic.getValue().length )
                    length = pcm.PCMCharacteristic.getValue().length;

                for (int i = 0; i < (length); i++) {
                    b[i] = val[length - i - 1];
                }
                btMacAddress = b;
            }
        }else{
            Log.e(TAG, "Failed: Get BT Mac address; status: " + (pcm != null ? pcm.PCMError : null));
            terminateOTAU("Failed: Get BT Mac address", OtauErrorTypes.OTAUErrorFailedGetBTMacAddress);
            result = false;
        }

        return result;
    }

    private boolean getCrystalTrim(boolean isOTAUv5, boolean isBootMode)
    {
        boolean result = false;

        // Key index 2 is requested, and only the first byte of the reply is kept as the trim.
        PCM pcm = getCsKeyLegacy(isOTAUv5, isBootMode, (byte)2);

        if (pcm != null && pcm.PCMError == null)
        {
            crystalTrim = pcm.PCMCharacteristic.getValue()[0];
            result = true;
        }
        else
        {
            Log.e(TAG, "Failed: Get Crystal Trim; status: " + (pcm != null ? pcm.PCMError : null));
            terminateOTAU("Failed: Get Crystal Trim", OtauErrorTypes.OTAUErrorFailedGetCrystalTrim);
        }

        return result;
    }

    /**
     * Enables notifications on the first transfer-control characteristic found. Returns false,
     * without ending the OTAU, when there is none.
     */
    private boolean createNotifyForAppTransfer()
    {
        Log.d(TAG,"otauCreateNotifyForAppTx");

        UUID charachteristicUuid = UUID.fromString(SolmeriaGattAttributes.characteristicTransferControlUuid);
        List<BluetoothGattCharacteristic> characteristics = targetService.getCharacteristics();

        BluetoothGattCharacteristic characteristic = null;
        for (BluetoothGattCharacteristic chara : characteristics) {
            if (chara.getUuid().compareTo(charachteristicUuid) == 0) {
                characteristic = chara;
                delegateHit = false;
                Log.i(TAG, " -SetNotify for " + chara.getUuid());

                setCharacteristicNotification(mBluetoothGatt, characteristic, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the characteristic by UUID string in targetService and starts a write. true means
     * only that the characteristic was found and the write was issued. The boolean returned by
     * BluetoothGatt.writeCharacteristic is ignored, and callers wait for the acknowledgement
     * themselves.
     */
    private boolean writeCharacteristic(String characteristicName, byte[] data)
    {
        boolean result = false;

        UUID charachteristicUuid = UUID.fromString(characteristicName);
        BluetoothGattCharacteristic characteristic = null;

        List<BluetoothGattCharacteristic> characteristics = targetService.getCharacteristics();
        for (BluetoothGattCharacteristic chara : characteristics)
        {
            if (chara.getUuid().compareTo(charachteristicUuid) == 0) {
                characteristic = chara;
                break;
            }
        }

        if (characteristic != null)
        {
            delegateHit = false;
            characteristic.setValue(data);
            mBluetoothGatt.writeCharacteristic(characteristic);
            result = true;
        }

        return result;
    }

    /**
     * Runs the boot-loader protocol in order: enable notifications, select the image slot, write
     * control value 2, stream the image, write control value 4. Each control write must be
     * acknowledged before the next step. Only a failure to select the slot is allowed through.
     */
    private boolean transferNewApplication(byte[] application )
    {
        boolean result = false;

        statusMessage("Start: Subscribe for Notification\n");
        if (!createNotifyForAppTransfer()) {
            statusMessage("Failed: Subscribe for Notification\n");
            reportError(OtauErrorTypes.OTAUErrorFailedSubscribeForNotifications);
            return false;
        } else {
            statusMessage("Success: Subscribe for Notification\n");

            statusMessage("Write applicationNumber -> kOtaCurAppCharUuid == Select the application to overwrite.");

            byte applicationByte = (byte)applicationNumber;

            byte[] val = new byte[1];
            val[0] = applicationByte;
            writeCharacteristic(SolmeriaGattAttributes.characteristicCurrentAppUuid, val);
            PCM pcm = waitForDelegate(kDidWriteValueForCharacteristic);
            // A missing or failed acknowledgement for the slot selection is logged as a warning,
            // and the transfer continues.
            if (pcm == null || pcm.PCMError != null)
            {
                if (pcm != null && pcm.PCMError != null) Log.e(TAG, "Setting the update application ID failed: %@, proceeding anyway!", pcm.PCMError);
                statusMessage("Warning: Failed to set updated application ID.. proceeding anyway!\n");
            }

            // Set the transfer control to 2 to start the transfer
            Integer controlValue = 2;
            try {

                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(dataStream);
                // writeInt produces four big-endian bytes, so the value 2 is sent as 00 00 00 02.
                data.writeInt(controlValue);

                val = dataStream.toByteArray();
                writeCharacteristic(SolmeriaGattAttributes.characteristicTransferControlUuid, val);
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
            pcm = waitForDelegate(kDidWriteValueForCharacteristic);

            // The stream starts only after the write of control value 2 is acknowledged without
            // error.
            if (pcm != null && pcm.PCMError == null)
            {
                statusMessage("Start: Transferring image\n");

                UUID transferUUID = UUID.fromString(SolmeriaGattAttributes.characteristicDataTransferUuid);
                // Setting transferInProgress lets onCharacteristicWrite count acknowledged chunks
                // and report progress from 50 to 100 percent.
                transferInProgress = true;
                transferPercent = 0;
                transferCount = 0;
                int total = application.length;
                int pos = 0;
                byte[] chunkOfAppData;

                // Rounds up to whole chunks. A 45-byte image gives (45 + 19) / 20 = 3 chunks, and
                // a 40-byte image gives exactly 2.
                transferTotal = (total + 19) / 20;

                int bytesToWrite = 20;

                // Checks otauRunning before each chunk, so an abort or disconnect termination
                // stops the stream between writes.
                while (otauRunning && pos < total) {
                    // Only the last chunk can be shorter. For a 45-byte image the third write
                    // starts at pos 40 and sends 5 bytes.
                    if (total - pos < 20) {
                        bytesToWrite = total - pos;
                    }

                    chunkOfAppData = new byte[bytesToWrite];
                    System.arraycopy(application, pos, chunkOfAppData, 0, bytesToWrite);

                    writeCharacteristic(SolmeriaGattAttributes.characteristicDataTransferUuid, chunkOfAppData);

                    // wait for the write response of the data transfer characteristic,
                    // a response for another characteristic starts the wait again
                    boolean waitAgain;
                    do {
                        // Each wait polls up to 300 times at 100 ms, about 30 seconds, and throws
                        // away every non-write event it removes. When it times out, the loop falls
                        // through and the next chunk is written, because only a successful write
                        // for another characteristic starts a new wait.
                        for (int i = 0; i < 300; i++) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                                // ignore
                            }

                            if( mBluetoothGatt != null )
                            {
                                pcm = getCallback();

                                if( pcm != null && pcm.PCMName.compareTo(kDidWriteValueForCharacteristic) == 0)
                                {
                                    break;
                                }
                            }

                            if (!otauRunning)
                                break;
                        }

                        waitAgain = false;
                        if (pcm != null && pcm.PCMError == null)
                        {
                            // A write acknowledgement for a different characteristic, such as the
                            // control point, is not the ack for this chunk, so the wait starts
                            // again while OTAU is running.
                            if (pcm.PCMCharacteristic.getUuid().compareTo(transferUUID) != 0 && otauRunning)
                            {
                                waitAgain = true;
                            }
                        }
                        else if (pcm != null)
                        {
                            Log.e(TAG, "Write data failed: ", pcm.PCMError);
                        }
                    } while (waitAgain);

                    // pos moves on by a full 20 even after a short last chunk, which pushes it
                    // past total and ends the loop.
                    pos += 20;

                }

                statusMessage(String.format("Success: written %d total blocks of 20 bytes for a total of %d bytes\n", transferTotal, total));

                // Write 4 -> kOtaTransCtrlCharUuid == Transfer Completed
                statusMessage("Write 4 -> kOtaTransCtrlCharUuid == Transfer Completed");
                controlValue = 4;
                try {

                    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(dataStream);
                    data.writeInt(controlValue);

                    val = dataStream.toByteArray();
                    writeCharacteristic(SolmeriaGattAttributes.characteristicTransferControlUuid, val);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception", ex);
                }

                pcm = waitForDelegate(kDidWriteValueForCharacteristic);
                // A missing or failed acknowledgement for the completion write is reported as a
                // CRC check failure.
                if (pcm == null || pcm.PCMError != null )
                {
                    if (pcm != null) Log.e(TAG, "Failed: while completing OTAU transfer: ", pcm.PCMError);

                    statusMessage("Failed: while completing OTAU transfer\n");
                    reportError(OtauErrorTypes.OTAUErrorFailedAppImgCRCCheck);
                    result = false;
                } else {
                    statusMessage("OtaTransCtrlCharUuid Written Successfully");
                    result = true;
                }
            }
            else
            {
                if (pcm != null) Log.e(TAG, "Setting app image transfer in progress failed: ", pcm.PCMError);

                statusMessage("Failed: Set app image transer in progress\n");
                reportError(OtauErrorTypes.OTAUErrorFailedToStartOTAUTransfer);
                result = false;
            }
        }

        return result;
    }

    //region -- CS Keys management ------------------------------------------------------------------------------------------------------------------

    private byte[] mergeKeys(final byte[] bb, String bdaddr, int xtalfreqtrim, String idRoot, String encRoot) throws UnsupportedEncodingException, IncorrectImageException {
        return CsConfig.mergeKeys(bb, bdaddr, xtalfreqtrim, idRoot, encRoot);
    }

    //endregion

    private void otauMain() {
        if (device == null) {
            Log.e(TAG, "device is null");
            return;
        }

        Log.i(TAG, "Start: Application Update");

        otauRunning = true;

        boolean completedSuccessfully = false;

        // A peripheral that is not authenticated is only logged, and the update continues.
        if (!isAuthenticated)
        {
            Log.e(TAG, "not authenticated.");
        }

        OTAUDelegate.didUpdateProgress(5);
        // the OTA version is not discovered, version 5 is assumed
        statusMessage("DP: avoid discover OTA version, setting 5 and continue\n");
        otaVersion = 5;

        OTAUDelegate.didUpdateProgress(15);
        do
        {
            // The key material is read only while the device is in application mode. After that
            // the device is switched to boot mode, so the later MAC and trim reads run with the
            // boot-mode flag set.
            if (!peripheralInBoot)
            {
                Log.i(TAG, "peripheral in application mode");

                if (otaVersion >= 5)
                {
                    Log.i(TAG, "peripheral fw version >= 5");
                    iRoot = null;
                    eRoot = null;

                    // Notifications must be on before the key blocks are requested, because
                    // getCsKeyFromBlock waits for the replies as value updates.
                    if (!createNotifyForCSKey())
                    {
                        statusMessage("Failed: Couldn't create notify for CS key");
                        break;
                    }

                    // Blocks 17 and 18 are looked up in the key db for the build id before the
                    // device leaves application mode.
                    iRoot = getCsKeyFromBlock(17);
                    Log.i(TAG, "Identity root is " + iRoot);
                    if (iRoot == null) {
                        statusMessage("Failed: Couldn't read identity or encryption root");
                        break;
                    }

                    eRoot = getCsKeyFromBlock(18);
                    Log.i(TAG, "Encryption root is " + eRoot);
                    if (eRoot == null)
                    {
                        statusMessage("Failed: Couldn't read identity or encryption root");
                        break;
                    }

                    statusMessage("Start: Enter OTA boot loader mode\n");
                    // enterAppMode(0) switches to boot mode. When it succeeds, peripheralInBoot
                    // becomes true, so the second enter-boot block further down is skipped on this
                    // path.
                    if (!(enterAppMode(0) && otauRunning))
                    {
                        statusMessage("Failed: Enter Boot\n");
                        if (!didAbort)
                        {
                            reportError(OtauErrorTypes.OTAUErrorFailedEnterBoot);
                        }
                        break;
                    }

                    if (!hostValidation())
                    {
                        break;
                    }
                }
            }

            OTAUDelegate.didUpdateProgress(20);
            statusMessage("Start: Read BT Mac address\n");
            // The second argument is true when the device is in boot mode or the run has already
            // been stopped, which selects the explicit read in getCsKeyLegacy.
            if (!getBtMacAddress(otaVersion >= 5 , peripheralInBoot || !otauRunning))
            {
                statusMessage("Failed: Read BT Mac address\n");
                if (!didAbort)
                {
                    reportError(OtauErrorTypes.OTAUErrorFailedGetBTMacAddress);
                }
                break;
            }

            // debug output
            if (btMacAddress.length >= 6)
            {
                print("MAC ADDRESS", btMacAddress);
            }

            OTAUDelegate.didUpdateProgress(30);
            statusMessage("Start: Read Crystal Trim\n");
            if (!getCrystalTrim(otaVersion >= 5, peripheralInBoot || !otauRunning))
            {
                statusMessage("Failed: Read Crystal Trim\n");
                reportError(OtauErrorTypes.OTAUErrorFailedGetCrystalTrim);
                break;
            }
            Log.i(TAG, "CRYSTAL TRIM: " + crystalTrim);

            OTAUDelegate.didUpdateProgress(40);
            statusMessage("Start: Prepare Application image\n");

            File imgFile = new File(sourceFilename);
            // The whole image is read into memory, and its length is cast to int. readFully throws
            // EOFException if the file is shorter than the size read before, and that exception is
            // handled by the catch below.
            int size = (int) imgFile.length();
            byte[] data = new byte[size];

            String address = "";
            // Each byte becomes two lowercase hex digits. Formatter treats negative bytes as
            // unsigned, so { 0x0A, (byte) 0xF3 } gives "0af3".
            for (byte bb : this.btMacAddress)
                address += String.format("%02x", bb);

            String idRoot = "";
            for (byte bb : this.iRoot)
                idRoot += String.format("%02x", bb);
            String encRoot = "";
            for (byte bb : this.eRoot)
                encRoot += String.format("%02x", bb);

            byte[] imgData = null;
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(imgFile));
                in.readFully(data);
                in.close();
                // The trim byte is widened to int with sign extension, so 0xF0 reaches mergeKeys
                // as -16.
                imgData = mergeKeys(data,
                        address,
                        this.crystalTrim,idRoot,encRoot);

            }
            catch (Exception e)
            {
                // A read or merge failure breaks out without reportError, so the delegate only
                // gets the general application-update failure from the end of the method.
                Log.e(TAG, "Exception", e);

                break;
            }

            statusMessage("Success: Prepare Application image\n");

            OTAUDelegate.didUpdateProgress(45);
            if (!peripheralInBoot)
            {
                statusMessage("Start: Enter Boot\n");
                if (!(enterAppMode(0) && otauRunning))
                {
                    statusMessage("Failed: Enter Boot\n");
                    if (!didAbort)
                    {
                        reportError(OtauErrorTypes.OTAUErrorFailedEnterBoot);
                    }
                    break;
                }
                statusMessage("Success: Enter Boot\n");

                if (!hostValidation())
                {
                    break;
                }
            }
            OTAUDelegate.didUpdateProgress(50);

            //
            // TRANSFER APPLICATION
            //

            if (transferNewApplication(imgData) && otauRunning)
            {
                completedSuccessfully = true;
                waitForDisconnect = true;

                PCM pcm = waitForDelegate(kDidDisconnectPeripheral, 6);
                if (pcm == null || pcm.PCMError != null)
                {
                    if (pcm != null && pcm.PCMError != null) Log.e(TAG, "Disconnection after image transfer failed: ", pcm.PCMError);

                    terminateOTAU("Failed: Disconnection after image transfer", OtauErrorTypes.OTAUErrorFailedApplicationUpdate);
                    // Returns without going through the shared ending, since terminateOTAU has
                    // already stopped the run and informed the delegate.
                    return;
                }

                statusMessage("Success: Image transferred\n");
            }
            else
            {
                statusMessage("Failed: Transfer image\n");
                if( !didAbort )
                {
                    reportError(OtauErrorTypes.OTAUErrorFailedQueueAppTransfer);
                }
                break;
            }

        } while (false);

        // Reached on every break and on success. An abort is reported with no error, and any other
        // failure is reported as OTAUErrorFailedApplicationUpdate.
        otauRunning = false;

        if( !completedSuccessfully )
        {
            if( didAbort )
            {
                Log.e(TAG, "OTA update aborted");
                terminateOTAU("OTA update aborted", OtauErrorTypes.OTAUErrorNone);
            }
            else
            {
                Log.e(TAG, "Failed: Application Update");
                terminateOTAU("Failed: Application Update", OtauErrorTypes.OTAUErrorFailedApplicationUpdate);
            }

            return;
        }

        Log.i(TAG, "Success: Application Update");
        statusMessage("Success: Application Update\n\n");
        terminateOTAU("Success: Application Update", OtauErrorTypes.OTAUErrorNone);
    }

    /**
     * Logs the bytes as uppercase hex without zero padding, each followed by a space. For example,
     * { 0x0A, (byte) 0xF3 } is logged as "A F3 ".
     */
    private void print(String varName, byte[] bytes)
    {
        boolean debugEnabled = true;
        if (debugEnabled)
        {
            Log.d(TAG, String.format("----- %s -----", varName));
            StringBuffer string = new StringBuffer();
            for (int i = 0; i < bytes.length; ++i)
            {
                string.append(String.format("%x ", bytes[i]).toUpperCase());
            }

            Log.d(TAG, String.format("%s\n", string));
        }
    }

    //endregion


}
