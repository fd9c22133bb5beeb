/*
 * Drives one kind of lock over an authenticated link. Open, close and status requests go out
 * through the inherited sendCommand with kPhoneToDevice_SET_OUT, while feature and auto-open
 * settings are built here and sent as secure commands. Replies arrive in didReceiveCommand, which
 * updates the public status and feature fields and invokes the callback stored by the matching
 * request. Feature writes take two steps: setUlockFeatures keeps the requested values in the sent
 * fields, and only the device's 0x18 reply copies them into the public fields. Unrecognised
 * commands, and any reply while unauthenticated, go to the superclass.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.services.BluetoothResponseCallback;
import com.solmeria.passepartout.services.UlockFeaturesCallback;

public class UlockPeripheral extends PPLDiscoveredPeripheral {
    private static final String TAG = UlockPeripheral.class.getSimpleName();

    //commands to UNIT
    public static final byte kUlockCommandClose             = 0x01;
    public static final byte kUlockCommandOpen              = 0x02;
    public static final byte kUlockCommandStatus            = 0x00;

    //autoopen settings sent to the Unit
    public static final byte kUlockCommandEnableAutoopen    = 0x01;
    public static final byte kUlockCommandDisableAutoopen   = 0x00;

    //feedbacks from Unit
    public static final byte kUlockStatusLockDisabled       = 0x03;
    public static final byte kUlockStatusLockEnabled        = 0x01;
    public static final byte kUlockStatusLockDisabling      = 0x04;
    public static final byte kUlockStatusLockEnabling       = 0x02;

    //feature commands and responses
    public static final byte kPhoneToDevice_REQ_FEATURE     = (byte)0x99;
    public static final byte kPhoneToDevice_SET_FEATURE     = (byte)0x98;
    public static final byte kPhoneToDevice_SET_AUTOOPEN    = (byte)0x9A;
    public static final byte kDeviceToPhone_RESP_SET_FEATURE  = (byte)0x18;
    public static final byte kDeviceToPhone_RESP_REQ_FEATURE  = (byte)0x19;
    public static final byte kDeviceToPhone_RESP_SET_AUTOOPEN = (byte)0x1A;

    /**
     * The lock state byte from the last RESP_OUT reply. 0x03 reads as opened and 0x01 as closed.
     * The transitional values 0x02 and 0x04 make isOpened and isClosed both false.
     */
    public byte status;

    public boolean autoclose;

    public boolean buzzer;

    public boolean identify;

    public boolean autoopen;

    public int shakePower;

    /**
     * These hold the values of the latest accepted setUlockFeatures call until the device confirms
     * with 0x18. A second call before that reply overwrites them.
     */
    private boolean sentBuzzer;
    private boolean sentIdentify;
    private boolean sentAutoOpen;
    private boolean sentAutoClose;
    private int sentShakePower;

    public boolean isOpened() {
        return status == kUlockStatusLockDisabled;
    }

    public boolean isClosed() {
        return status == kUlockStatusLockEnabled;
    }

    public UlockPeripheral(BluetoothDevice device, String btcode) {
        super(device, btcode, SCKPeripheralType.Ulock);
    }

    // 0x90 carries the Unit command byte
    public void getStatusCallback(BluetoothResponseCallback completion) {
        sendCommand(kPhoneToDevice_SET_OUT, kUlockCommandStatus, true, completion);
    }

    public void openCallback(BluetoothResponseCallback completion) {
        sendCommand(kPhoneToDevice_SET_OUT, kUlockCommandOpen, true, completion);
    }

    public void closeCallback(BluetoothResponseCallback completion) {
        sendCommand(kPhoneToDevice_SET_OUT, kUlockCommandClose, true, completion);
    }

    public void sendEnableAutoopenCallback(BluetoothResponseCallback completion) {
        // Enable and disable share this stored callback for the 0x1A reply, so a second request
        // made before the reply replaces the first callback.
        ulockAutoopenCallback = completion;
        sendCommand(kPhoneToDevice_SET_AUTOOPEN, kUlockCommandEnableAutoopen, true, completion);
    }

    public void sendDisableAutoopenCallback(BluetoothResponseCallback completion) {
        ulockAutoopenCallback = completion;
        sendCommand(kPhoneToDevice_SET_AUTOOPEN, kUlockCommandDisableAutoopen, true, completion);
    }

    public void getUlockFeatures(UlockFeaturesCallback completion) {
        // The callback is stored before the authentication check. When unauthenticated, nothing is
        // sent and this callback is not invoked by this call.
        ulockFeaturesCallback = completion;

        Log.i(TAG, "getUlockFeatures");

        try {
            if (isAuthenticated) {
                byte[] send = {kPhoneToDevice_REQ_FEATURE};
                authProtocol.sendSecureCommand(send);
            } else {
                Log.e(TAG, "cannot connect: not authenticated.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        }
    }

    public void setUlockFeatures(boolean buzzer, boolean identify, boolean autoopen, boolean autoclose, int shakePower, BluetoothResponseCallback completion) {
        Log.i(TAG, "setUlockFeatures");

        // Each failed check only logs and returns, without calling completion and without touching
        // the sent fields.
        if (!isConnected()) {
            Log.e(TAG, "ILLEGAL STATE: not connected");
            return;
        } else if (!isAuthenticated) {
            Log.e(TAG, "ILLEGAL STATE: not authenticated");
            return;
        } else if (shakePower < 1 || shakePower > 80) {
            Log.e(TAG, String.format("ILLEGAL ARGUMENT: shake power. acceptable values: [1;80] given: %d", shakePower));
            return;
        } else {
            setUlockFeaturesCallback = completion;
            // The caller's values are saved before the inversion below, so the fields committed on
            // 0x18 hold buzzer and identify as requested, not as encoded.
            sentBuzzer = buzzer;
            sentIdentify = identify;
            sentAutoOpen = autoopen;
            sentAutoClose = autoclose;
            sentShakePower = shakePower;

            // The device encodes buzzer and identify inverted, where 0x01 means off. Example:
            // buzzer true, identify false, autoopen true, autoclose false and shakePower 40 give
            // the bytes 98 00 01 01 00 28.
            buzzer = !buzzer;
            identify = !identify;

            try {
                byte[] send = {kPhoneToDevice_SET_FEATURE,
                        (buzzer ? (byte) 0x01 : (byte) 0x00),
                        (identify ? (byte) 0x01 : (byte) 0x00),
                        (autoopen ? (byte) 0x01 : (byte) 0x00),
                        (autoclose ? (byte) 0x01 : (byte) 0x00),
                        (byte)shakePower
                };

                authProtocol.sendSecureCommand(send);
            } catch (Exception e) {
                Log.e(TAG, "Exception: ", e);
            }
        }

    }

    @Override
    public void didReceiveCommand(byte command, byte[] data) {

        // Read once so that every branch below tests the same value.
        boolean authenticated = isAuthenticated;

        if (kDeviceToPhone_RESP_REQ_FEATURE == command && authenticated) {
            Log.e(TAG, "RESP_REQ_CFG");
            // Parsing mirrors the write. Buzzer and identify are true unless their byte is 0x01,
            // and the other two flags are true only for 0x01. shakePower is widened from a signed
            // byte, so a byte above 0x7F becomes negative.
            boolean buzzer = (data[1] != (byte) 0x01);
            boolean identify = (data[2] != (byte) 0x01);
            boolean autoopen = (data[3] == (byte) 0x01);
            boolean autoclose = (data[4] == (byte) 0x01);
            int shakePower = data[5];

            this.buzzer = buzzer;
            this.identify = identify;
            this.autoopen = autoopen;
            this.autoclose = autoclose;
            this.shakePower = shakePower;

            //invoke callback
            if (ulockFeaturesCallback != null) {
                ulockFeaturesCallback.callback(buzzer, identify, autoopen, autoclose, shakePower);
            }


        } else if (kDeviceToPhone_RESP_SET_FEATURE == command && authenticated) {
            Log.e(TAG, "RESP_SET_FEATURE");
            // The reply's data is not inspected. Receiving 0x18 alone commits the values saved by
            // setUlockFeatures.
            this.buzzer = sentBuzzer;
            this.identify = sentIdentify;
            this.autoopen = sentAutoOpen;
            this.autoclose = sentAutoClose;
            this.shakePower = sentShakePower;


            if (setUlockFeaturesCallback != null) {
                setUlockFeaturesCallback.callback(true, null);
            }

        } else if (kDeviceToPhone_RESP_OUT == command && authenticated) {
            // The reply to 0x90 carries the lock status in byte 1.
            status = data[1];
            onStatusResult(status);

        } else if (kDeviceToPhone_RESP_SET_AUTOOPEN == command && authenticated) {
            Log.e(TAG, "RESP_SET_AUTOOPEN");

            // Any 0x1A reply reports success, and the autoopen field is left unchanged here.
            if (ulockAutoopenCallback != null) {
                ulockAutoopenCallback.callback(true, null);
            }
        } else {
            super.didReceiveCommand(command, data);
        }
    }
}
