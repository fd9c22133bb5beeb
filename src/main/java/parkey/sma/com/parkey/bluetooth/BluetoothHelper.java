/*
 * A singleton that scans for Bluetooth LE devices and runs one unlock exchange with the chosen
 * device over GATT. The scan runs in cycles: startScan posts mRunnable on the main looper, and
 * that runnable stops and restarts the scan every 5 seconds until stopScanningLoop or connect
 * removes it. setScanCallback must be called before scanning, and setBluetoothDevice before
 * connect. connect opens GATT with one BluetoothGattCallbackImpl, which chains each step from the
 * previous callback: discover services, read CRYPT, write the encrypted value to AUTH, read STATE,
 * write 1 to STATE, write 0 to LED, write 1 to BEEP, then disconnect. The helper and its callbacks
 * share mScanning, mConnecting and mFirstTime.
 */
package parkey.sma.com.parkey.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.UUID;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.security.Crypter;

public class BluetoothHelper {

    private BluetoothAdapter mAdapter;

    /**
     * Lazily created by get and then reused, so every caller shares the same scan and connection
     * flags.
     */
    private static BluetoothHelper instance = null;

    private boolean mScanning;
    /**
     * Static so that setBluetoothDevice can store the target without an instance; connect and the
     * retry in onConnectionStateChange read it.
     */
    private static BluetoothDevice mBluetoothDevice;
    private Context mContext;
    /**
     * True from connect until a disconnect that is not retried, and startScan refuses to run while
     * it is set.
     */
    private boolean mConnecting;
    private boolean mFirstTime;

    private Handler mHandler;

    private BluetoothAdapter.LeScanCallback mScanCallback;
    private BluetoothCrashResolver mCrashResolver;

    /**
     * Each run stops the scan and starts it again, and startScan posts this runnable again, so the
     * cycle repeats every 5000 ms.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                Log.d("SCAN TYPE", "mRunnable");
                stopScan();
                startScan();
            }catch (Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    };

    /**
     * The switch statements compare these strings with getUuid().toString(), which gives lowercase
     * text, so these strings must stay lowercase to match.
     */
    private static final String AUTH_CHARACTERISTIC  = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    private static final String CRYPT_CHARACTERISTIC = "f7bf3564-fb6d-4e53-88a4-5e37e0326062";
    private static final String STATE_CHARACTERISTIC = "984227f3-34fc-4045-a5d0-2c581f81a153";
    private static final String LED_CHARACTERISTIC   = "f7bf3564-fb6d-4e53-88a4-5e37e0326064";
    private static final String BEEP_CHARACTERISTIC = "f7bf3564-fb6d-4e53-88a4-5e37e0326065";


    /**
     * Keeps the application context so the singleton holds no activity. NEW_TASK is required to
     * start an activity from a non-activity context. Without an adapter, mAdapter stays null and
     * startScan does nothing.
     */
    private BluetoothHelper(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mCrashResolver = new BluetoothCrashResolver(context);

        if (mAdapter == null) {
            Log.e("BluetoothAdapter", "Bluetooth not support");
            Toast.makeText(mContext, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
        } else {
            if (!mAdapter.isEnabled()) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(enableBtIntent);
            }
        }
    }

    /**
     * Removes only the pending restart; a scan that is already running keeps going until stopScan.
     */
    public void stopScanningLoop(){
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * The context is used only on the first call, which builds the instance.
     */
    public static BluetoothHelper get(Context context) {
        if (instance == null) {
            instance = new BluetoothHelper(context);
        }
        return instance;
    }

    public void startScan() {
        try{
            // This does nothing on a phone without Bluetooth, while a connection is in progress or
            // while a scan is already running, so the restart runnable is never queued twice.
            if (mAdapter != null && !mConnecting && !mScanning) {
                mAdapter.startLeScan(mScanCallback);
                mScanning = true;
                // After 5000 ms, mRunnable stops this scan and starts a new one.
                mHandler.postDelayed(mRunnable, 5000);
            }
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            startScan();
        }
    }

    /**
     * Does nothing if no scan is running. mScanning can only be true after startScan saw a
     * non-null adapter.
     */
    public void stopScan() {
        try {
            if (mScanning) {
                mAdapter.stopLeScan(mScanCallback);
                mScanning = false;
            }
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            stopScan();
        }
    }


    /**
     * The pending restart is removed and scanning stopped before connectGatt, so the 5 second loop
     * cannot restart a scan during the connection. With no device stored, scanning resumes and the
     * caller gets false at once.
     */
    public void connect(final BluetoothCallback callback) {
        if (mBluetoothDevice != null) {
            mConnecting = true;
            // mFirstTime makes the first disconnect that arrives before any successful connection
            // trigger one reconnect instead of a failure report.
            mFirstTime =  true;
            mHandler.removeCallbacks(mRunnable);
            stopScan();
            Log.e("TEST", "Attempting to connect...");
            mBluetoothDevice.connectGatt(mContext, false, new BluetoothGattCallbackImpl(callback));
        } else {
            startScan();
            callback.onEnd(false);
        }
    }

    public static void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
    }

    public void setScanCallback(BluetoothAdapter.LeScanCallback scanCallback) {
        mScanCallback = scanCallback;
    }

    /**
     * One instance serves one connection attempt. mIsEnd marks that this side ended the exchange
     * and already reported a result, so the disconnect that follows is not reported again.
     * mShouldReturn is set from that disconnect.
     */
    class BluetoothGattCallbackImpl extends BluetoothGattCallback {
        private BluetoothCallback callback;
        private boolean mIsEnd;
        private boolean mShouldReturn;

        public BluetoothGattCallbackImpl(BluetoothCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mFirstTime = false;
                // Only true if this same callback already saw an ended exchange disconnect; it
                // then disconnects and reports success straight away.
                if(mShouldReturn){
                    mIsEnd = true;
                    gatt.disconnect();
                    callback.onEnd(true);
                }
                // Service discovery starts the chain; each later step is triggered from the
                // callback of the one before.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect before any connection is retried once, and the helper stays
                // connecting meanwhile. Otherwise scanning restarts through the main-looper handler
                // rather than directly on the GATT callback thread.
                boolean retry = mFirstTime && mBluetoothDevice != null;
                mConnecting = retry;
                if (!retry) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startScan();
                        }
                    });
                }
                // This path is for disconnects that happen before any connection. It retries once
                // with a fresh callback, and a second such disconnect is reported as a failure.
                // Each branch closes gatt to release this client.
                if(retry){
                    mFirstTime = false;
                    mBluetoothDevice.connectGatt(mContext, false, new BluetoothGattCallbackImpl(callback));
                    gatt.close();
                }else if(mIsEnd){
                    mShouldReturn = true;
                    mIsEnd = false;
                    gatt.close();
                }
                else{
                    gatt.close();
                    callback.onEnd(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The same service UUID is looked up again in each step, so all of these strings must
            // match.
            BluetoothGattService service = gatt.getService(UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0"));
            // A failed discovery, or a device without this service, only disconnects: the
            // disconnect closes gatt and reports false.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                gatt.disconnect();
                return;
            }
            // Reading CRYPT starts authentication: onCharacteristicRead encrypts the bytes read
            // and writes them to AUTH.
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CRYPT_CHARACTERISTIC));
            gatt.readCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (characteristic.getUuid().toString()) {
                case CRYPT_CHARACTERISTIC: {

                    byte[] val = characteristic.getValue();

                    BluetoothGattService serviceInPhone = gatt.getService(UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0"));
                    // The service was checked to exist in onServicesDiscovered before this read
                    // was requested.
                    BluetoothGattCharacteristic characteristicInPhone = serviceInPhone.getCharacteristic(UUID.fromString(AUTH_CHARACTERISTIC));

                    try {
                        characteristicInPhone.setValue(Crypter.encrypt(val));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gatt.writeCharacteristic(characteristicInPhone);
                        break;
                }
                case STATE_CHARACTERISTIC: {
                    // After a successful read, a single byte 1 is written back to STATE, and its
                    // write callback moves on to the LED step.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] val = new byte[1];
                        val[0] = 1;
                        characteristic.setValue(val);
                        gatt.writeCharacteristic(characteristic);
                    }else{
                        // mIsEnd is set before disconnecting, so the disconnect branch closes gatt
                        // without a second onEnd(false).
                        mIsEnd = true;
                        gatt.disconnect();
                        callback.onEnd(false);
                    }
                }
                break;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (characteristic.getUuid().toString()) {
                // After AUTH is accepted, STATE is read; each failed step below ends the same way,
                // with mIsEnd, disconnect and false.
                case AUTH_CHARACTERISTIC: {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService statusService = gatt.getService(UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0"));

                        BluetoothGattCharacteristic statusCharacteristic = statusService.getCharacteristic(UUID.fromString(STATE_CHARACTERISTIC));

                        gatt.readCharacteristic(statusCharacteristic);
                    }else{
                        mIsEnd = true;
                        gatt.disconnect();
                        callback.onEnd(false);
                    }
                }
                break;
                case STATE_CHARACTERISTIC: {
                    // After the STATE write succeeds, the LED is set to 0 before the beep.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService controllerService = gatt.getService(UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0"));
                        BluetoothGattCharacteristic controllerCharacteristic = controllerService.getCharacteristic(UUID.fromString(LED_CHARACTERISTIC));
                        byte[] val = new byte[1];
                        val[0] = 0; // LED OFF
                        controllerCharacteristic.setValue(val);

                        gatt.writeCharacteristic(controllerCharacteristic);
                    }else{
                        mIsEnd = true;
                        gatt.disconnect();
                        callback.onEnd(false);
                    }
                }
                break;
                case LED_CHARACTERISTIC: {
                    // After the LED write succeeds, a single 1 is written to BEEP, which is the
                    // last step.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService beepService = gatt.getService(UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0"));
                        BluetoothGattCharacteristic beepCharacteristic = beepService.getCharacteristic(UUID.fromString(BEEP_CHARACTERISTIC));
                        byte[] val = new byte[1];
                        val[0] = 1; // SHORT BEEP
                        beepCharacteristic.setValue(val);

                        gatt.writeCharacteristic(beepCharacteristic);
                    }else{
                        mIsEnd = true;
                        gatt.disconnect();
                        callback.onEnd(false);
                    }
                }
                break;
                case BEEP_CHARACTERISTIC: {
                    // Success is reported at once, and the disconnect is posted 200 ms later on
                    // the main handler. mIsEnd makes that disconnect close gatt without another
                    // onEnd.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mIsEnd = true;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gatt.disconnect();
                            }
                        } , 200);
                        callback.onEnd(true);
                    }else{
                        mIsEnd = true;
                        gatt.disconnect();
                        callback.onEnd(false);
                    }
                }
                break;
            }
        }

    }

    /**
     * onEnd gets true after the full write sequence completes, and false when there is no device,
     * a step fails or the device disconnects.
     */
    public interface BluetoothCallback {
        void onEnd(boolean opened);
    }

}
