/*
 * Base activity that prepares Bluetooth LE and hosts the bound PPLCentralManager service, which
 * drives Solmeria peripherals. onCreate checks for an adapter, asks the user to enable Bluetooth,
 * binds the service and finishes if BLE is missing. The ServiceConnection stores and configures
 * the manager once the service connects. Until then manager is null, and solmeriaActionWithBtcode
 * rejects every call. That method chains the peripheral's connect, command and disconnect calls
 * and reports the outcome through currentCallback. onDestroy unbinds the service. A static
 * INSTANCE gives other code access to the most recently created activity.
 */
package parkey.sma.com.parkey.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.solmeria.passepartout.peripherals.SolmeriaPeripheral;
import com.solmeria.passepartout.services.BluetoothResponseCallback;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptionsBuilder;

import parkey.sma.com.parkey.datamodel.Peripheral;

public class BluetoothActivity extends ActionBarActivity {


    private final static String TAG = BluetoothActivity.class.getSimpleName();
    /**
     * Assigned in onCreate; getInstance returns null until some instance has been created.
     */
    private static BluetoothActivity INSTANCE;
    public static synchronized BluetoothActivity getInstance() {
        return INSTANCE;
    }

    /**
     * Filled by initializeBluetooth with the default adapter; disableBluetooth uses it.
     */
    public BluetoothAdapter adapter;
    /**
     * Public and null both before the service connects and after it disconnects, so callers must
     * check it.
     */
    public PPLCentralManager manager;

    /**
     * Holds the result of bindService; unbind and disable act only while it is true, and
     * unbindBluetoothService resets it.
     */
    private boolean managerBound;
    /**
     * A single slot shared by all pending actions, so each nested result reports to whichever
     * callback was stored last.
     */
    private BluetoothResponseCallback currentCallback;
    /**
     * Tracks the service connection separately from manager and is exposed through
     * isManagerConnected.
     */
    private boolean managerConnected;

    /**
     * Request code for the enable-Bluetooth prompt started in initializeBluetooth.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeBluetooth();
        // BIND_AUTO_CREATE starts the service if it is not running; managerConnection receives it
        // asynchronously, so manager is not set yet when onCreate returns.
        managerBound = bindService(new Intent(this, PPLCentralManager.class), managerConnection, Context.BIND_AUTO_CREATE);

        INSTANCE = this;

        // Devices without BLE close the activity, because the peripherals are reached only over
        // LE.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here pairs with the bind in onCreate.
        unbindBluetoothService();
    }

    public boolean initializeBluetooth() {
        Log.i(TAG, "initializeBluetooth");
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            // With no Bluetooth hardware the activity closes, and false is returned.
            finish();
            return false;
        }

        // Ask the user to enable bluetooth if it is off
        if (!adapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The system prompt is asynchronous, so true is returned whether or not the user turns
            // Bluetooth on.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        return true;

    }

    public void disableBluetooth()
    {
        // Turning the adapter off is skipped unless the service is both bound and connected.
        if (managerBound && manager != null) {
            if (adapter != null) {
                adapter.disable();
            }
        }
    }

    public void unbindBluetoothService()
    {
        if (managerBound && manager != null) {

            try {
                // A failing unbind is only logged; the finally block still clears managerBound, so
                // a second call does nothing.
                unbindService(managerConnection);

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            } finally {
                managerBound = false;
            }
        }
    }

    /**
     * On connect, stores the service and initializes it. On disconnect, clears manager so that
     * solmeriaActionWithBtcode rejects calls until the service reconnects.
     */
    private final ServiceConnection managerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            managerConnected = true;
            Log.i(TAG, "bluetooth manager connected");
            // The cast assumes the service's local binder, which works only for a service in this
            // process.
            PPLCentralManager myManager = ((PPLCentralManager.LocalBinder) service).getService();
            manager = myManager;

            // Auto scan and auto connect are off, so connecting happens only through
            // solmeriaActionWithBtcode; authentication runs automatically. Connection and
            // disconnection are retried; characteristic writes and authentication are not.
            PPLCentralManagerOptions options = new PPLCentralManagerOptionsBuilder()
                                                    .setDeviceIdentifiers("Parkey").setBtcodeRoot("4CE2F1").setAutoScan(false)
                                                    .setScanFrequency(3).setAutoAuthenticate(true).setAutoConnect(false)
                                                    .setShouldRetryCharacteristicWrite(false).setShouldRetryConnection(true)
                                                    .setShouldRetryAuthentication(false).setShouldRetryDisconnection(true)
                                                    .build();

            // Initialize PPL
            if (!myManager.initialize(options)) {
                // If initialization fails, the failure is only logged; manager stays set, so later
                // actions still reach the uninitialized service.
                Log.e(TAG, "Unable to initialize Bluetooth");
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "bluetooth manager disconnected");
            managerConnected = false;
            // Clearing manager makes solmeriaActionWithBtcode reject calls until the service
            // connects again.
            manager = null;
        }

    };

    /**
     * An empty btcode, a null manager or a null peripheral returns with no callback. The callback
     * is stored in currentCallback, so a later call replaces the one an earlier pending action
     * reports to. On the success path, the caller gets the disconnect result; a failed command is
     * reported with its error.
     */
    public void solmeriaActionWithBtcode(boolean shouldConnectToPeripheral, String btcode, BluetoothResponseCallback callback) {
        Log.i(TAG, "solmeriaActionWithBtcode begin");
        if (btcode == null || btcode.length() == 0) {
            Log.e(TAG, "ILLEGAL ARGUMENT: btcode");
            return;

        } else if (manager == null) {
            Log.e(TAG, "ILLEGAL STATE: null manager");
            return;

        } else {
            // The callback is stored before the peripheral lookup, so it replaces an earlier
            // callback even when this call ends without reporting.
            currentCallback = callback;

            final SolmeriaPeripheral peripheral = manager.getOrRestorePeripheralWithBtcode(SolmeriaPeripheral.class, btcode);

            if (peripheral != null) {
                // When the manager has no secret for this btcode, the secret from a new Peripheral
                // model is registered before the check below.
                if (manager.hasSecretForBtcode(btcode) == false) {
                    Peripheral peripheralModel = new Peripheral();
                    if (peripheralModel == null) {
                        Log.w(TAG, "cannot set secret for btcode " + btcode + ": model not found");
                    } else {
                        manager.setSecretForBtcode(btcode, peripheralModel.getSecretCode());
                    }
                }

                // No secret available: report the failure
                if (manager.hasSecretForBtcode(btcode) == false) {
                    if (callback != null) {
                        callback.callback(false, new Exception("no secret for btcode"));
                    }
                    return;
                }

                // If the peripheral is authenticated, open and disconnect
                if (peripheral.isAuthenticated) {
                    peripheral.solmeriaCommandCallback(new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, Exception e) {
                            if (success) {
                                // Only after a successful command is the disconnect's result
                                // passed to the caller; a failed command reports false with its
                                // error and does not disconnect.
                                peripheral.disconnectCallback(new BluetoothResponseCallback() {
                                    @Override
                                    public void callback(boolean success, Exception e) {
                                        if (currentCallback != null) {
                                            currentCallback.callback(success, e);
                                        }
                                    }

                                });
                            } else {
                                if (currentCallback != null) {
                                    currentCallback.callback(false, e);
                                }
                            }
                        }

                    });

                    return;

                } else {
                    // Optionally connect, or return

                    if (shouldConnectToPeripheral) {
                        // Of the three callbacks, the first is empty, the second runs the command
                        // then disconnect on success or reports the error, and the third only
                        // logs.
                        peripheral.connectCallback(new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, Exception e) {
                            }

                        }, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, Exception e) {
                                if (success) {
                                    peripheral.solmeriaCommandCallback(new BluetoothResponseCallback() {
                                        @Override
                                        public void callback(boolean success, Exception e) {
                                            if (success) {
                                                peripheral.disconnectCallback(new BluetoothResponseCallback() {
                                                    @Override
                                                    public void callback(boolean success, Exception e) {
                                                        if (currentCallback != null) {
                                                            currentCallback.callback(success, e);
                                                        }
                                                    }

                                                });
                                            } else {
                                                if (currentCallback != null) {
                                                    currentCallback.callback(false, e);
                                                }
                                            }
                                        }

                                    });

                                } else {
                                    if (currentCallback != null) {
                                        currentCallback.callback(false, e);
                                    }
                                }
                            }

                        }, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, Exception e) {
                                Log.d(TAG, "disconnect peripheral, desired: " + success);
                            }

                        });

                        return;

                    } else {
                        // With no authentication and no connect requested, the caller gets false
                        // with a null exception, so a failure here carries no error.
                        if (currentCallback != null) {
                            currentCallback.callback(false, null);
                        }
                    }
                }
            }
        }
    }

    public boolean isManagerConnected() {
        // Reflects the last ServiceConnection event and is false before the first connect.
        return managerConnected;
    }

}
