/*
 * Wraps one Bluetooth LE peripheral: it opens a GATT connection, authenticates with a per-device
 * secret through a protocol object picked from the first notification byte, writes command frames
 * in clear or through that protocol, and parses the replies into public fields and callbacks.
 * connectCallback starts connectGatt with this object as the GATT callback. Completion arrives in
 * onServicesDiscoveredBL, which reports the connection, may send identify and may
 * auto-authenticate. Notifications flow through onCharacteristicDidChanged into the auth protocol
 * and then into didReceiveCommand. Each request overwrites one shared slot
 * (responseCommandCallback, commandToSend, expectedCommandResponse), so only one exchange is
 * tracked at a time. onDisconnectResult clears the auth state and either reconnects or reports the
 * drop, using waitForDisconnect to tell a requested drop from an unexpected one.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.solmeria.passepartout.auth.AES128Auth;
import com.solmeria.passepartout.auth.SHA256Auth;
import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.services.BluetoothResponseCallback;
import com.solmeria.passepartout.services.KeyGenerationCallback;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.services.UlockFeaturesCallback;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;
import com.solmeria.passepartout.utils.HexStringUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-device state that callers read from public fields once replies arrive. Results are
 * delivered through the inherited handler, usually after the base class delay values, and PCM
 * records saved with saveCallback wake the background threads that block in waitForDelegate.
 */
public class PPLDiscoveredPeripheral extends PPLBasePeripheral implements IPPLDiscoveredPeripheral {

    private static final String TAG = PPLDiscoveredPeripheral.class.getSimpleName();

    /**
     * Opcodes written as the first byte of frames to the write characteristic. REQ_RSSI and
     * INIT_AUTH are declared as short and are cast back to byte where they are used, which keeps
     * their low eight bits.
     */
    public static final byte kPhoneToDevice_SEND_DATA  = 0x40;
    public static final byte kPhoneToDevice_REQ_INFO   = (byte)0xC1;
    public static final byte kPhoneToDevice_REQ_CFG    = (byte)0x93;
    public static final short kPhoneToDevice_REQ_RSSI  = (short)0x91;
    public static final short kPhoneToDevice_INIT_AUTH = (short)0xA0;
    public static final byte kPhoneToDevice_DISCONNECT = (byte)0x94;
    public static final byte kPhoneToDevice_SET_OUT    = (byte)0x90;
    public static final byte kPhoneToDevice_SET_CFG    = (byte)0x92;

    /**
     * Opcodes compared against the first byte of a notification after the auth protocol has
     * processed it; RESP_REQ_INFO and RESP_REQ_CFG are also stored in expectedCommandResponse
     * before the matching request is written.
     */
    public static final byte kDeviceToPhone_RESP_OUT            = (byte)0x10;
    public static final byte kDeviceToPhone_RESP_RSSI           = (byte)0x11;
    public static final byte kDeviceToPhone_RESP_SET_CFG        = (byte)0x12;
    public static final byte kDeviceToPhone_RESP_REQ_CFG        = (byte)0x13;
    public static final byte kDeviceToPhone_REC_DATA            = (byte)0x41;
    public static final byte kDeviceToPhone_RESP_REQ_INFO       = (byte)0x41;
    public static final byte kDeviceToPhone_UNKNOWN_COMMAND     = (byte)0x32;

    /**
     * Single slot for the pending command's callback; every send method replaces it, so a reply is
     * delivered to whichever request was issued most recently.
     */
    public BluetoothResponseCallback responseCommandCallback;

    /**
     * When true, onServicesDiscoveredBL looks up the stored secret for this btcode and starts
     * authentication as soon as both read and write characteristics are found.
     */
    public boolean autoAuthenticate;
    public boolean autoConnect;
    public String deviceAddress;
    /**
     * Filled from the RESP_REQ_INFO reply: deviceClass from byte 1, and deviceFirmwareVersion as
     * byte 2 times 100 plus byte 3.
     */
    public int deviceClass;
    public int deviceFirmwareVersion;
    /**
     * Filled from the RESP_REQ_CFG reply as big-endian signed shorts, so bytes 0x01 0x02 give 258.
     */
    public int major;
    public int minor;
    public int rssi = 0;
    public byte powerLevel;
    /**
     * Set from bytes 7 and 8 of RESP_REQ_CFG, read big-endian.
     */
    public int timeoutAuth;
    public byte status;
    public float firmwareVersion = 1.0f;
    public long lastDiscovered;

    /**
     * Last power and timeout passed to setConfigurationCallback, kept after the SET_CFG frame is
     * built from them.
     */
    private int sentPowerLevel;
    private int sentTimeoutAuth;

    public BluetoothResponseCallback setUlockFeaturesCallback;
    public UlockFeaturesCallback ulockFeaturesCallback;
    public BluetoothResponseCallback ulockAutoopenCallback;

    /**
     * Replicated command frames are on by default, so the six-argument sendCommand repeats the
     * opcode unless a caller clears shouldCommandReplica.
     */
    public PPLDiscoveredPeripheral(BluetoothDevice aDevice, String aBtcode, SCKPeripheralType aType) {
        super(aDevice, aBtcode, aType);
        this.shouldCommandReplica = true;
    }

    /**
     * autoConnect and autoAuthenticate are primitives copied every time. The retry flags are boxed
     * and only override the inherited defaults when non-null. preferences itself must not be null.
     */
    public void setPreferences(PPLCentralManagerOptions preferences) {
        this.autoConnect = preferences.autoConnect;
        if (null != preferences.shouldRetryConnection) { this.shouldRetryConnection = preferences.shouldRetryConnection; }
        if (null != preferences.shouldRetryDisconnection) { this.shouldRetryDisconnection = preferences.shouldRetryDisconnection; }
        if (null != preferences.shouldRetryCharacteristicWrite) { this.shouldRetryCharacteristicWrite = preferences.shouldRetryCharacteristicWrite; }
        if (null != preferences.shouldRetryAuthentication) { this.shouldRetryAuthentication = preferences.shouldRetryAuthentication; }
        this.autoAuthenticate = preferences.autoAuthenticate;
    }

    public String getName() { return device.getName(); }
    public int getRSSI() { return this.rssi; }
    public String getBtcode() { return this.btcode; }

    /**
     * Each shorter overload passes null for the callbacks it lacks. Null callbacks leave earlier
     * stored callbacks in place.
     */
    @Override
    public void connect() {
        connectCallback(null, null, null);
    }

    @Override
    public void connectCallback(BluetoothResponseCallback connectionCallback) {
        connectCallback(connectionCallback, null, null);
    }

    @Override
    public void connectCallback(BluetoothResponseCallback connectCallback, BluetoothResponseCallback authCallback) {
        connectCallback(connectCallback, authCallback, null);
    }

    /**
     * Guards run in a fixed order: missing manager, adapter or device aborts silently, then the
     * busy and already-connected states are answered through the relevant callback without opening
     * a new GATT connection.
     */
    @Override
    public void connectCallback(BluetoothResponseCallback connectCallback, BluetoothResponseCallback authCallback, BluetoothResponseCallback disconnectCallback) {

        if (manager == null) {
            Log.e(TAG, "FATAL ILLEGAL ARGUMENT: manager");
            return;
        }

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "FATAL ILLEGAL ARGUMENT: mBluetoothAdapter");
            return;
        }

        if (device == null) {
            Log.e(TAG, "FATAL ILLEGAL ARGUMENT: device");
            return;
        }

        // A connect in progress is reported as a failure to connectCallback only. The stored
        // callbacks are not replaced.
        if (isConnecting()) {
            Log.e(TAG, btcode + " requested connect while already connecting");
            if (null != connectCallback) {
                connectCallback.callback(false, new Exception(btcode + " requested connect while already connecting"));
            }
            return;
        }

        // Already authenticated counts as success and goes to authCallback rather than
        // connectCallback; the exception only carries the reason text.
        if (isAuthenticated) {
            Log.e(TAG, btcode + " requested connect while is authenticated");
            if (null != authCallback) {
                authCallback.callback(true, new Exception(btcode + " requested connect while is authenticated"));
            }
            return;

        } else if (isConnected()) {
            Log.e(TAG, btcode + " requested connect while already connected");
            if (null != connectCallback) {
                connectCallback.callback(true, new Exception(btcode + " requested connect while already connected"));
            }
            return;

        } else if (isAuthenticating) {
            Log.e(TAG, btcode + " requested connect while is authenticating");
            return;
        }

        // Only non-null arguments replace the stored callbacks, so the plain connect() used for
        // retries in onDisconnectResult and sendIdentify keeps the callbacks given by the first
        // caller.
        if (null != connectCallback) { this.connectionCallback = connectCallback; }
        if (null != authCallback) { this.authCallback = authCallback; }
        if (null != disconnectCallback) { this.disconnectionCallback = disconnectCallback; }

        Log.e(TAG, btcode + " establishing connection to GATT server...");

        // The manager is passed as the Context and this object as the GATT callback. A non-null
        // return only means the attempt started; success is reported later from
        // onServicesDiscoveredBL, where mBluetoothGatt is assigned.
        BluetoothGatt gatt = this.device.connectGatt(manager, false, this);
        if (gatt == null) {
            Log.e(TAG, btcode + " GATT is null after device.connectGatt. cannot connect");

            // The failure is posted to the handler so the caller gets it asynchronously, as on
            // every other completion path.
            if (null != connectCallback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectCallback.callback(false, new Exception("mBluetoothGatt is null after device.connectGatt. cannot connect"));
                    }
                });
            }

        } else {
            Log.e(TAG, btcode + " connection to GATT server established");
        }

    }

    /**
     * Closes the link at GATT level without any command frame. waitForDisconnect is set first so
     * onDisconnectResult treats the drop as requested and does not start a reconnect.
     */
    public void cancelConnection() {

        Log.i(TAG, "cancel connection requested");

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (mBluetoothGatt == null) {
            Log.e(TAG, "gatt not initialized");
            return;
        }

        if (!isConnected()) {
            Log.e(TAG, "peripheral already disconnected. skipping...");
            return;

        } else {
            this.waitForDisconnect = true;
            this.mBluetoothGatt.disconnect();
        }

    }

    @Override
    public void disconnect() {
        disconnectCallback(null);
    }

    /**
     * waitForDisconnect is raised before anything else, even when already disconnected, so no
     * later drop is retried. There are three paths: already disconnected, a secure disconnect
     * command, or a GATT cancel.
     */
    public void disconnectCallback(BluetoothResponseCallback callback) {
        Log.e(TAG, "disconnect called");
        this.waitForDisconnect = true;

        if (null != callback) { this.disconnectionCallback = callback; }

        // Already disconnected calls back synchronously with success true and does not reach the
        // GATT layer.
        if (!isConnected()) {
            Log.e(TAG, btcode + " already disconnected. skipping...");
            if (null != callback) { callback.callback(true, new Exception(btcode + " already disconnected. skipping...")); }
            return;

        } else if (useDisconnectCommand == true && isAuthenticated == true) {
            byte aCommandBytes[] = { kPhoneToDevice_DISCONNECT, kPhoneToDevice_DISCONNECT };
            authProtocol.sendSecureCommand(aCommandBytes);

            // With disconnectFix, an empty value is written to the write characteristic and the
            // calling thread then sleeps 100 ms before returning.
            if (this.disconnectFix) {
                writeCharacteristic.setValue("");
                mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                Log.e(TAG, btcode + " resetted write characteristic");
                try {
                    Thread.sleep(100);

                } catch (Exception ex) {
                    Log.e(TAG, "Exception", ex);
                }

            }

            // A background thread waits for the kDidDisconnectPeripheral record saved by
            // onDisconnectResult. If none arrives, or it carries an error, it falls back to
            // cancelConnection and waits again. The outcome is only logged.
            if (shouldRetryDisconnection) {
                Runnable worker = new Runnable() {
                    @Override
                    public void run() {
                        PCM pcm = waitForDelegate(kDidDisconnectPeripheral, 3);
                        // If waitForDisconnect has been cleared by the time the wait ends, the
                        // result is logged as no longer of interest and no fallback is attempted.
                        if (waitForDisconnect) {
                            if (null == pcm || pcm.PCMError != null) {
                                Log.e(TAG, "disconnect failed. using cancel connection now");
                                cancelConnection();
                                // check again
                                pcm = waitForDelegate(kDidDisconnectPeripheral, 3);
                                if (waitForDisconnect) {
                                    if (null == pcm || pcm.PCMError != null) {
                                        Log.e(TAG, "connection not cancelled.");
                                    } else {
                                        Log.e(TAG, "cancelled connection successfully");
                                    }
                                } else {
                                    Log.e(TAG, "waited for cancel connection, not interested anymore...");
                                }

                            } else {
                                Log.e(TAG, "disconnected successfully");
                            }
                        } else {
                            Log.e(TAG, "waited for disconnect, not interested anymore...");
                        }
                    }
                };

                new Thread(worker).start();
            }

        } else {
            if (useDisconnectCommand) {
                Log.e(TAG, "not authenticated, using cancel connection instead");
            } else
                Log.e(TAG, "not using disconnect command, using cancel connection instead");
            cancelConnection();

            // Same watcher as above but without a fallback, since cancelConnection has already
            // been used.
            if (shouldRetryDisconnection) {
                Runnable worker = new Runnable() {
                    @Override
                    public void run() {
                        PCM pcm = waitForDelegate(kDidDisconnectPeripheral, 3);
                        if (waitForDisconnect) {
                            if (null == pcm || pcm.PCMError != null) {
                                Log.e(TAG, "connection not cancelled");
                            } else {
                                Log.e(TAG, "cancelled connection successfully");
                            }
                        } else {
                            Log.e(TAG, "waited for cancel connection, not interested anymore...");
                        }
                    }
                };

                new Thread(worker).start();
            }
        }
    }

    /**
     * The value comes back asynchronously through the GATT read callback; a missing adapter or
     * gatt only logs a warning.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * When not connected, sets shouldIdentify and connects; onServicesDiscoveredBL then sees the
     * flag and calls back into this method once identifyCharacteristic is known.
     */
    @Override
    public void sendIdentify() {
        if (isConnected()) {
            // Connected without an identify characteristic: the first call only raises
            // shouldIdentify, and later calls log that the peripheral has none.
            if (identifyCharacteristic == null) {
                if (shouldIdentify) {
                    Log.e(TAG, "the peripheral has no identify manager. skipping...");
                } else {
                    shouldIdentify = true;
                    if (!isConnected()) {
                        Log.d(TAG, "identify called, but not connected. connecting to retrieve identifyCharacteristic");
                        connect();
                    } else {
                        Log.e(TAG, "identifyCharacteristic should be available, but is not. Check this");
                    }
                }
            } else {
                // The identify request is a single zero byte written to the identify
                // characteristic; the write result only decides which message is logged.
                byte aCommandBytes[] = { (byte)0 };
                identifyCharacteristic.setValue(aCommandBytes);
                if (mBluetoothGatt.writeCharacteristic(identifyCharacteristic)) {
                    Log.i(TAG, "identify command sent");
                } else
                    Log.e(TAG, "identify command error");
            }

        } else {
            Log.i(TAG , "identify: not connected. connecting now...");
            shouldIdentify = true;
            connect();
        }
    }

    /**
     * Returns true when the INIT_AUTH frame was queued, or when already authenticated. The real
     * outcome arrives later through onAuthenticateResult. Every precondition failure returns false
     * without calling authCallback.
     */
    public boolean authenticateWithSecret(String theSecret) {
        boolean result = false;
        Log.e(TAG, "authenticate called");

        if (mBluetoothGatt == null) {
            Log.e(TAG, "ILLEGAL STATE: mBluetoothGatt null");
            return false;
        }

        if (readNotifyCharacteristic == null) {
            Log.e(TAG, "ILLEGAL ARGUMENT: readNotifyCharacteristic");
            return false;
        }

        if (writeCharacteristic == null) {
            Log.e(TAG, "ILLEGAL ARGUMENT: writeCharacteristic");
            return false;
        }

        if (null == theSecret || theSecret.length() == 0) {
            Log.e(TAG, "ILLEGAL ARGUMENT: secret");
            return false;
        }

        if (isConnecting()) {
            Log.e(TAG, "ILLEGAL STATE: is connecting");
            return false;
        }

        if (!isConnected()) {
            Log.e(TAG, "ILLEGAL STATE: not connected");
            return false;
        }

        // Already authenticated is answered with success on the handler thread and true is
        // returned without sending anything.
        if (isAuthenticated) {
            Log.e(TAG, btcode + " already authenticated");
            final BluetoothResponseCallback callback = authCallback;
            if (null != callback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(true, new Exception("already authenticated"));
                    }
                });
            }
            return true;
        }

        // The secret is stored before the INIT_AUTH frame is written, so it is already set when
        // the device's reply is handled.
        this.secretCode = theSecret;

        // The handshake starts with a single clear byte. commandToSend is set to the same opcode
        // so the reply can be related to it.
        byte aAuth[] = { (byte) kPhoneToDevice_INIT_AUTH };
        commandToSend = (byte) kPhoneToDevice_INIT_AUTH;
        result = sendClearCommand(aAuth);
        // isAuthenticating is only raised when the write was queued; while it is set,
        // connectCallback and auto-authentication back off.
        if (result) { isAuthenticating = true; }

        // Watcher thread that waits for the kDidAuthenticatePeripheral record saved in
        // onAuthenticateResult and only logs when it does not arrive.
        if (shouldRetryAuthentication) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PCM pcm = waitForDelegate(kDidAuthenticatePeripheral,10);
                    if (null == pcm || pcm.PCMError != null) {
                        Log.e(TAG, btcode + " authentication did NOT happen.");
                    }
                }
            }).start();
        }
        return result;
    }

    /**
     * Unlike selectAuthProtocolWithCommand, this replaces any current protocol with a new
     * SHA256Auth before handing over the key-generation callback.
     */
    public void initKeyGenerationCallback(KeyGenerationCallback callback) {
        Log.i(TAG, "initKeyGenerationCallback");
        this.authProtocol = new SHA256Auth(this);
        this.authProtocol.initKeyGenerationCallback(callback);
    }

    /**
     * The first selection wins. An unrecognised opcode leaves authProtocol null, so
     * onCharacteristicDidChanged drops that frame and tries again with the next notification.
     */
    public void selectAuthProtocolWithCommand(byte theCommand) {
        Log.i(TAG, String.format("selectAuthProtocolWithCommand: %x", theCommand));
        if (this.authProtocol != null) {
            Log.w(TAG, "auth protocol already selected, skipping...");

        } else if (SHA256Auth.kDeviceToPhone_SEND_SEED_SHA256 == theCommand) {
            this.authProtocol = new SHA256Auth(this);
            Log.i(TAG, "selected SHA256 auth protocol");

        } else if (AES128Auth.kDeviceToPhone_SEND_SEED == theCommand) {
            this.authProtocol = new AES128Auth(this);
            Log.i(TAG, "selected AES128 auth protocol");

        } else {
            Log.e(TAG, String.format("command not implemented for auth protocol selection: %x", theCommand));
        }
    }

    /**
     * Secure three-byte frame with no response callback, routed through the four-argument
     * sendCommand.
     */
    public void sendSecureCommand(byte command, byte action) {
        sendCommand(command, action, true, null);
    }

    /**
     * Builds a three-byte frame. Replication needs both shouldCommandReplica and a SHA256Auth
     * protocol. Example with command 0x90 and action 0x05: without replication the frame is {0x90,
     * 0x05, 0x00}; with it the frame is {0x90, 0x90, 0x05}.
     */
    public void sendCommand(byte command, byte action, boolean secure, BluetoothResponseCallback callback) {

        // Secure frames need an authenticated link; the refusal is reported through the callback
        // before any shared state is touched.
        if (!isAuthenticated && secure) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            if (null != callback) { callback.callback(false, new Exception("not authenticated")); }
            return;
        }

        // The shared request slot is filled before writing so the reply handlers and watchers see
        // this command.
        responseCommandCallback = callback;
        commandToSend = command;
        commandToSendRequiresAuthentication = secure;

        boolean commandReplica = shouldCommandReplica && (authProtocol instanceof SHA256Auth);
        byte cmdLockMotorMask = command;
        byte cmdLockDuration = !commandReplica ? action : command;
        byte cmdLockUnlockMask = !commandReplica ? (byte)0x00 : action;

        byte aCommandBytes[] = new byte[]{ cmdLockMotorMask, cmdLockDuration, cmdLockUnlockMask };

        // Secure frames go through the auth protocol, which needs to have been selected; a false
        // return from sendSecureCommand is reported as a failure.
        if (secure) {
            if (authProtocol == null) {
                Log.e(TAG, "ILLEGAL STATE: authProtocol is null");
                if (null != callback) { callback.callback(false, new Exception("authProtocol is null")); }
                return;
            }
            if (!authProtocol.sendSecureCommand(aCommandBytes)) {
                if (null != callback) { responseCommandCallback.callback(false, new Exception("authProtocol sendSecureCommand failed")); }
            }

        } else {
            writeCharacteristic.setValue(aCommandBytes);
            if (mBluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                Log.d(TAG, "sendCommand writeCharacteristic success");
            } else {
                Log.e(TAG, "sendCommand writeCharacteristic failure");
                if (null != callback) { callback.callback(false, new Exception("sendCommand writeCharacteristic failure")); }
            }
        }

    }

    /**
     * Five-byte frame {cmd, cmd, params, numApps, length} when shouldCommandReplica is set,
     * otherwise four bytes without the repeated opcode. Here replication does not depend on the
     * protocol type.
     */
    public void sendCommand(byte theCommand, byte theParameters, byte theNumOfApplications, byte theLength, boolean theCommandRequirementsAuth, BluetoothResponseCallback theResponseCallback) {

        if (!isAuthenticated && theCommandRequirementsAuth) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            if (null != theResponseCallback) { theResponseCallback.callback(false, new Exception("not authenticated")); }
            return;
        }

        responseCommandCallback = theResponseCallback;
        commandToSend = theCommand;
        commandToSendRequiresAuthentication = theCommandRequirementsAuth;
        boolean shouldInstancesHaveReplica = this.shouldCommandReplica;

        byte aCommandBytes[] = null;
        if (shouldInstancesHaveReplica) {
            Log.d(TAG, String.format("sending command: %x with replica: %s",
                commandToSend, shouldInstancesHaveReplica ? "YES" : "NO"));
            // Both branches route the frame the same way: through authProtocol when authentication
            // is required, else through sendClearCommand. A failed send is reported to the stored
            // callback.
            aCommandBytes = new byte[]{ theCommand, theCommand, theParameters, theNumOfApplications, theLength };

            if (theCommandRequirementsAuth) {
                if (!this.authProtocol.sendSecureCommand(aCommandBytes)) {
                    if (null != responseCommandCallback) { responseCommandCallback.callback(false, new Exception("authProtocol sendSecureCommand failed")); }
                }

            } else {
                if (!sendClearCommand(aCommandBytes)) {
                    if (null != responseCommandCallback) { responseCommandCallback.callback(false, new Exception("sendClearCommand failed")); }
                }
            }

        } else {
            aCommandBytes = new byte[]{ theCommand, theParameters, theNumOfApplications, theLength };

            if (theCommandRequirementsAuth) {
                if (!this.authProtocol.sendSecureCommand(aCommandBytes)) {
                    if (null != responseCommandCallback) { responseCommandCallback.callback(false, new Exception("authProtocol sendSecureCommand failed")); }
                }

            } else {
                if (!sendClearCommand(aCommandBytes)) {
                    if (null != responseCommandCallback) { responseCommandCallback.callback(false, new Exception("sendClearCommand failed")); }
                }
            }
        }
    }

    /**
     * Returns false on a missing characteristic or gatt, an empty frame, or a write that could not
     * be queued. It returns true once the write is queued, whatever the watcher later finds.
     */
    public boolean sendClearCommand(byte aCommandBytes[]) {
        if (writeCharacteristic == null) {
            Log.e(TAG, "ILLEGAL STATE: null writeCharacteristic");
            return false;
        }

        if (mBluetoothGatt == null) {
            Log.e(TAG, "ILLEGAL STATE: null mBluetoothGatt");
            return false;
        }

        if (aCommandBytes == null || aCommandBytes.length == 0) {
            Log.e(TAG, "ILLEGAL ARGUMENT: aCommandBytes");
            return false;
        }

        // dataToSend keeps the frame last written in clear, and instanceId is captured only for
        // the log messages.
        this.dataToSend = aCommandBytes;
        this.writeCharacteristic.setValue(aCommandBytes);
        final int instanceId = writeCharacteristic.getInstanceId();
        boolean success = mBluetoothGatt.writeCharacteristic(writeCharacteristic);

        final byte command = aCommandBytes[0];
        if (success) {
            Log.e(TAG, String.format("sendCommand %x writeCharacteristic (%d) SUCCESS",
                command, instanceId));

            // Watcher thread that waits for the kDidWriteValueForCharacteristic record and logs
            // when the write is not confirmed; it does not resend.
            if (shouldRetryCharacteristicWrite) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PCM pcm = waitForDelegate(kDidWriteValueForCharacteristic,10);
                        if (null == pcm || pcm.PCMError != null) {
                            Log.e(TAG, String.format("sendCommand %x writeCharacteristic (%d) did not happen",
                                command, instanceId));
                        }
                    }
                }).start();
            }

        } else {
            Log.e(TAG, String.format("sendCommand %x writeCharacteristic (%d) FAILURE",
                command, instanceId));
            return false;
        }

        return true;

    }

    /**
     * The request state is set before the connection check. When disconnected it connects first
     * and sends the one-byte REQ_INFO frame from the connect callback, but only on success. The
     * reply is parsed in didReceiveCommand without needing authentication.
     */
    public void getDeviceInformationCallback(BluetoothResponseCallback callback) {
        responseCommandCallback = callback;
        commandToSend = kPhoneToDevice_REQ_INFO;
        commandToSendRequiresAuthentication = false;
        expectedCommandResponse = kDeviceToPhone_RESP_REQ_INFO;

        byte aCommandBytes[] = new byte[]{ kPhoneToDevice_REQ_INFO };

        if (!isConnected()) {

            connectCallback( new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, Exception ex) {
                    if (success) {
                        // aCommandBytes is effectively final, so the anonymous callback can
                        // capture it and send the same frame later.
                        sendClearCommand(aCommandBytes);
                    }
                }
            });

        } else {
            sendClearCommand(aCommandBytes);
        }
    }

    /**
     * Needs a connected and authenticated link; otherwise the callback receives a failure and the
     * shared request slot is left untouched.
     */
    public void getConnectionConfigurationCallback(BluetoothResponseCallback callback) {
        if (!isConnected()) {
            Log.e(TAG, "ILLEGAL STATE: not connected");
            if (null != callback) { callback.callback(false, new Exception("not connected")); }
            return;
        }

        if (!isAuthenticated) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            if (null != callback) { callback.callback(false, new Exception("not authenticated")); }
            return;
        }

        responseCommandCallback = callback;
        commandToSend = kPhoneToDevice_REQ_CFG;
        commandToSendRequiresAuthentication = true;
        expectedCommandResponse = kDeviceToPhone_RESP_REQ_CFG;

        // Two copies of the REQ_CFG opcode, sent through the auth protocol; the reply fills major,
        // minor, powerLevel and timeoutAuth.
        byte aCommandBytes[] = new byte[]{ kPhoneToDevice_REQ_CFG, kPhoneToDevice_REQ_CFG };

        if (isAuthenticated) {
            authProtocol.sendSecureCommand(aCommandBytes);
        } else {
            sendClearCommand(aCommandBytes);
        }
    }

    /**
     * Timeouts below 50 are rejected before any state changes. The expected reply opcode is
     * RESP_SET_CFG.
     */
    public void setConfigurationCallback(int power, int theTimeout, BluetoothResponseCallback callback) {
        if (!isConnected()) {
            Log.e(TAG, "ILLEGAL STATE: not connected");
            if (null != callback) { callback.callback(false, new Exception("not connected")); }
            return;
        }

        if (!isAuthenticated) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            if (null != callback) { callback.callback(false, new Exception("not authenticated")); }
            return;
        }

        if (theTimeout < 50) {
            Log.e(TAG, "ILLEGAL ARGUMENT: timeout unacceptable value < 50");
            if (null != callback) { callback.callback(false, new Exception("timeout unacceptable value < 50")); }
            return;
        }

        responseCommandCallback = callback;
        commandToSend = kPhoneToDevice_SET_CFG;
        commandToSendRequiresAuthentication = true;
        expectedCommandResponse = kDeviceToPhone_RESP_SET_CFG;

        sentPowerLevel = power;
        sentTimeoutAuth = theTimeout;

        // Nine-byte frame: opcode twice, four zero bytes, the low byte of power, then the timeout
        // little-endian. A timeout of 300 (0x012C) becomes 0x2C, 0x01.
        byte aCommandBytes[] = new byte[]{
            kPhoneToDevice_SET_CFG, kPhoneToDevice_SET_CFG,
            0x00, 0x00, 0x00, 0x00,
            (byte)sentPowerLevel,
            (byte)(sentTimeoutAuth & 0xff),
            (byte)((sentTimeoutAuth >> 8) & 0xff)
        };

        authProtocol.sendSecureCommand(aCommandBytes);
    }

    /**
     * Colon form with six parts is returned unchanged; a 12-character string is split into pairs
     * joined by colons, so A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6; anything else gives null.
     * btcode must not be null, since split is called on it.
     */
    public static String addressFromBtcode(String btcode) {
        String retAddress = btcode;
        String[] addressElements = btcode.split(":");

        // Only the number of colon-separated parts is checked, not the length of each part.
        if (addressElements.length != 6) {
            if (btcode.length() != 12) {
                Log.e(TAG, "address is not 12 chars length");
                retAddress = null;
            } else {
                int partitionSize = 2;
                List<String> parts = new ArrayList<String>();

                int len = btcode.length();
                for (int i=0; i<len; i+=partitionSize) {
                    parts.add(btcode.substring(i, Math.min(len, i + partitionSize)));
                }

                String[] stringArray = parts.toArray(new String[0]);
                retAddress = TextUtils.join(":", stringArray);
            }
        }

        return retAddress;
    }

    /**
     * Falls back to a fixed text when btcode is null, so logging a peripheral cannot throw.
     */
    @Override
    public String toString() { return this.btcode != null ? this.btcode : "peripheral with null btcode"; }

    /**
     * The base class runs first. The connection only counts as ready when both the read-notify and
     * write characteristics exist.
     */
    @Override
    public void onServicesDiscoveredBL(BluetoothGatt gatt) {
        super.onServicesDiscoveredBL(gatt);
        Log.e(TAG, "onServiceDiscoveredBL");

        boolean isInit = readNotifyCharacteristic != null && writeCharacteristic != null;
        if (isInit) {
            // While authenticating, gatt is not replaced and the connect callback is not fired
            // again. Otherwise the kDidConnectPeripheral record is saved for waiters and the
            // connect callback runs after connectionDelegateWaitMillis.
            if (!isAuthenticating) {
                mBluetoothGatt = gatt;

                PCM pcm = new PCM(device, null, null, null, kDidConnectPeripheral);
                saveCallback(pcm);

                Log.e(TAG,  btcode + " write and read characteristics found: connection success");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionCallback != null) { connectionCallback.callback(true, null); }
                    }
                }, connectionDelegateWaitMillis);
            } else {
                Log.e(TAG, "bluetooth gatt already setted. skipping...");
            }
        }

        // Connected and got an Identify Characteristic and shouldIdentify before enter here?
        if (identifyCharacteristic != null && shouldIdentify) {
            Log.i( TAG, "evaluateIdentifyOptions: shouldIdentify: TRUE"  );
            shouldIdentify = false;

            sendIdentify();
        }

        if (isInit) {
            if (autoAuthenticate) {
                Log.e(TAG, btcode + " auto authenticate is enabled");
                if (!isAuthenticating) {
                    // shouldIdentify is still true here only when identify was requested but no
                    // identify characteristic exists; in that case authentication is skipped.
                    if (!shouldIdentify) {
                        // The secret is looked up by btcode from the manager; the result of
                        // authenticateWithSecret is not checked here.
                        if (manager.hasSecretForBtcode(btcode)) {
                            String secret = manager.secretForBtcode(btcode);
                            authenticateWithSecret(secret);

                        } else {
                            // No secret means the link stays open, but waitForDisconnect is raised
                            // so a later drop is not retried, and authCallback gets the failure.
                            waitForDisconnect = true;
                            Log.e(TAG, btcode + " --- WARNING: should auto authenticate but no secret available");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != authCallback) { authCallback.callback(false, new Exception("should auto authenticate but no secret available")); }
                                }
                            });
                        }

                    } else {
                        Log.e(TAG, btcode + " --- WARNING: should identify is enabled: skipping authentication...");
                    }

                } else {
                    Log.e(TAG, btcode + " --- WARNING: already authenticating: skipping...");
                }

            } else {
                Log.e(TAG, btcode + " auto authenticate is disabled");
            }
            return;
        }
    }

    /**
     * Runs after the base class: clears both auth flags, removes this btcode from the manager's
     * connected collections, then saves a kDidDisconnectPeripheral record for the disconnect
     * watcher threads.
     */
    @Override
    public void onDisconnectResult(BluetoothGatt gatt) {
        super.onDisconnectResult(gatt);

        Log.e(TAG, this.btcode + " disconnected while state is: " + getConnectionStateString());
        isAuthenticating = false;
        isAuthenticated = false;

        this.manager.connectedBtcodes.remove(this.btcode);
        this.manager.connectedPeripherals.remove(this.btcode);

        PCM pcm = new PCM(device, null, null, null, kDidDisconnectPeripheral);
        saveCallback(pcm);

        // Reconnects only for drops that were not requested. Once connectionRetryCounter reaches
        // PPLCentralManager.connectionRetryLimit, the counter goes back to 1 and
        // disconnectionCallback gets a failure instead of another attempt.
        if (shouldRetryConnection && !waitForDisconnect) {
            if (this.connectionRetryCounter >= PPLCentralManager.connectionRetryLimit) { // hard limit to connection error
                Log.e(TAG, "connection retry reached limit. cannot continue.");
                this.connectionRetryCounter = 1;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != disconnectionCallback) { disconnectionCallback.callback(false, new Exception("fatal disconnection while connecting" ) ); }
                    }
                }, disconnectionDelegateWaitMillis);

            } else {
                // Each retry increments both counters and calls connect() after
                // connectionDelegateWaitMillis, keeping the stored callbacks.
                this.connectionRetryCounter++;
                totalConnectRetryCounter++;
                Log.e(TAG, btcode + " connection retry: " + this.connectionRetryCounter + "/10");
                isAuthenticating = false;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, connectionDelegateWaitMillis);
            }

        } else {
            // A requested or non-retried drop reports waitForDisconnect as the success flag. The
            // posted task reads it when it runs, which is after close and reset below.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != disconnectionCallback) { disconnectionCallback.callback(waitForDisconnect, null); }
                }
            }, disconnectionDelegateWaitMillis);
        }

        // The gatt is closed and the base state reset synchronously, before any posted callback
        // runs; the broadcast carries the btcode as address extra.
        close(gatt);
        reset();

        final Intent intent = new Intent(PPLCentralManager.ACTION_GATT_DISCONNECTED);
        intent.putExtra(PPLCentralManager.ACTION_GATT_ADDRESS_EXTRA, this.btcode);
        this.manager.sendBroadcast(intent);
    }

    /**
     * On success it marks the link authenticated, resets both retry counters, registers this
     * peripheral with the manager, ends the protocol handshake, saves the
     * kDidAuthenticatePeripheral record for the authenticateWithSecret watcher and broadcasts.
     */
    public void onAuthenticateResult(final boolean result) {

        if (true == result) {
            Log.e(TAG, "authenticated");
            isAuthenticated = true;
            isAuthenticating = false;
            this.connectionRetryCounter = 1;
            this.authenticationRetryCounter = 1;
            this.manager.connectedBtcodes.add(this.btcode);
            this.manager.connectedPeripherals.put(this.btcode, this);
            authProtocol.authenticationFinished();

            PCM pcm = new PCM(device, null, null, null, kDidAuthenticatePeripheral);
            saveCallback(pcm);
            final Intent intent = new Intent(PPLCentralManager.ACTION_GATT_AUTHENTICATED);
            intent.putExtra(PPLCentralManager.ACTION_GATT_ADDRESS_EXTRA, this.btcode);
            manager.sendBroadcast(intent);

        } else {
            // A failed handshake disconnects; disconnect raises waitForDisconnect, so
            // onDisconnectResult will not try to reconnect.
            Log.e(TAG, "FATAL ERROR: authentication failure (bad secret)");
            disconnect();
        }

        // The manager callback and authCallback both receive the result after
        // authenticationDelegateWaitMillis, whether it succeeded or failed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (manager.callback != null) { manager.callback.onAuthenticateResult(result); }
                if (authCallback != null) { authCallback.callback(result, null); }
            }
        }, authenticationDelegateWaitMillis);
    }

    /**
     * The status is stored at once. The listeners run after statusResultDelegateWaitMillis, and
     * responseCommandCallback is read at that point, so a command sent during the delay receives
     * this success.
     */
    public void onStatusResult(final byte status) {
        this.status = status;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (manager.callback != null) { manager.callback.onStatusResult(status); }
                if (responseCommandCallback != null) { responseCommandCallback.callback(true, null); }

                final Intent intent = new Intent(PPLCentralManager.ACTION_STATUS_AVAILABLE);
                intent.putExtra(PPLCentralManager.ACTION_GATT_ADDRESS_EXTRA, btcode);
                intent.putExtra(PPLCentralManager.STATUS_EXTRA, status);
                manager.sendBroadcast(intent);
            }
        }, statusResultDelegateWaitMillis);
    }

    /**
     * An empty frame is dropped. The auth protocol is picked lazily from the first byte, and the
     * protocol may consume a frame by returning null or empty.
     */
    @Override
    public void onCharacteristicDidChanged(BluetoothGattCharacteristic characteristic, byte[] aData) {
        super.onCharacteristicDidChanged(characteristic, aData);

        if (aData == null || aData.length == 0) {
            Log.e(TAG, "onCharacteristicChanged: empty data received. skipping...");
            return;
        }

        byte command = aData[0];

        if (authProtocol == null) {
            selectAuthProtocolWithCommand(command);
        }

        if (authProtocol == null) {
            Log.e(TAG, "onCharacteristicChanged: peripheral does not have authProtocol setted.");
            return;
        }

        aData = authProtocol.onCharacteristicChanged(characteristic, aData, command);
        if (aData == null || aData.length == 0) {
            Log.e(TAG, "onCharacteristicChanged: empty data after auth protocol. skipping...");
            return;
        }
        // The opcode is read again because the protocol may have transformed the frame.
        command = aData[0];
        didReceiveCommand(command, aData);
    }

    /**
     * isAuthenticated is copied once so every branch below tests the same value.
     */
    public void didReceiveCommand(byte command, final byte[] aData) {

        final boolean isAuthenticated = this.isAuthenticated;

        // A reply matching expectedCommandResponse resets characteristicWriteRetryCounter to 1.
        // Other opcodes are only logged, and only when authenticated.
        if (this.expectedCommandResponse == command) {
            characteristicWriteRetryCounter = 1;

        } else  if (isAuthenticated) {
            Log.e(TAG, String.format("unexpected command response to characteristic: %x", command));
        }

        // Handshake and unknown-command notifications are left to the auth protocol and need no
        // handling here.
        if ( AES128Auth.kDeviceToPhone_AUTH_ACK == command ||
            SHA256Auth.kDeviceToPhone_SEND_ACK_SHA256 == command ||
            kDeviceToPhone_UNKNOWN_COMMAND == command ||
            SHA256Auth.kDeviceToPhone_SEND_SEED_SHA256 == command ||
            SHA256Auth.kDeviceToPhone_SEND_INIT_SK_SHA256 == command) { // command notifications. skip

        } else if (kDeviceToPhone_RESP_RSSI == command && isAuthenticated) {
            Log.e(TAG, "RESP_RSSI");

            // At least two bytes are required; byte 1 is passed to the manager's onRssiResult on
            // the handler thread.
            if (aData == null || aData.length < 2) {
                Log.e(TAG, "RESP_RSSI: data too short. skipping...");
                return;
            }

            byte status = aData[1];
            byte rssi = aData[1];
            Log.d(TAG, String.format("RSSI: %x", rssi));
            if (manager.callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        manager.callback.onRssiResult(status);
                    }
                });
            }

        } else if (kDeviceToPhone_RESP_REQ_INFO == command) {
            Log.i(TAG, "RESP_REQ_INFO");

            if (aData == null || aData.length < 10) {
                Log.e(TAG, "RESP_REQ_INFO: data too short. skipping...");
                return;
            }

            // Layout: [1] class, [2..3] firmware, [4..9] address. Firmware bytes 2 and 7 give 207.
            // The six address bytes become twelve uppercase hex characters, the form
            // addressFromBtcode splits into pairs.
            deviceClass = aData[1];
            deviceFirmwareVersion = (aData[2] * 100 + aData[3]);

            byte []deviceAddressBytes = new byte[6];
            System.arraycopy(aData, 4, deviceAddressBytes, 0, deviceAddressBytes.length);
            String deviceAddressStr = HexStringUtils.printHexBinary(deviceAddressBytes);
            deviceAddress = deviceAddressStr.toUpperCase();

            Log.i(TAG, String.format("deviceClass: %d - deviceFirmwareVersion: %d - deviceAddress: %s",
                deviceClass, deviceFirmwareVersion, deviceAddress));

            // The callback is captured before posting, so a request issued before the task runs
            // does not redirect this reply.
            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(true, null);
                    }
                });
            }

        } else if (kDeviceToPhone_RESP_REQ_CFG == command && isAuthenticated) {
            Log.i(TAG, "RESP_REQ_CFG");

            if (aData == null || aData.length < 9) {
                Log.e(TAG, "RESP_REQ_CFG: data too short. skipping...");
                return;
            }

            // Layout: [2..3] major, [4..5] minor, [6] power level, [7..8] timeout, each short
            // big-endian (the ByteBuffer default). Bytes 0x00 0x64 give 100.
            ByteBuffer bb = ByteBuffer.wrap(new byte[]{ aData[2], aData[3] });
            major = bb.getShort();
            bb = ByteBuffer.wrap(new byte[]{ aData[4], aData[5] });
            minor = bb.getShort();
            powerLevel = aData[6];
            bb = ByteBuffer.wrap(new byte[]{ aData[7], aData[8] });
            timeoutAuth = bb.getShort();

            final BluetoothResponseCallback callback = responseCommandCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(true, null);
                    }
                });
            }

        } else if (!isAuthenticated) { // command not implemented yet

            Log.e(TAG, String.format("command not implemented yet: %x while peripheral not authenticated", command));

        }
    }
}
