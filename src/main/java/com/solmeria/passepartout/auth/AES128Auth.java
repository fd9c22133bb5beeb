/*
 * Runs a seed-based authentication with a Bluetooth peripheral and then masks traffic in both
 * directions. Before authentication, onCharacteristicChanged answers a SEND_SEED message by
 * encrypting the 16-byte seed with the peripheral's secret code into fCOD and sending the first
 * four bytes of that result. It also hands an AUTH_ACK result to the peripheral. After
 * authentication, sendSecureCommand XORs each outgoing command with the current fCOD bytes, and
 * onCharacteristicChanged does the same to each incoming message. Each time, fCOD is then replaced
 * by its own encryption under the secret, so both sides must advance this chain once per message,
 * in the same order.
 */
package com.solmeria.passepartout.auth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.KeyGenerationCallback;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.Crypto;

import java.util.Arrays;

public class AES128Auth implements ISolmeriaAuth {

    private static final String TAG = AES128Auth.class.getSimpleName();

    private PPLDiscoveredPeripheral peripheral;
    private PPLCentralManager service;

    /**
     * Authenticate messages from phone to device to handle the auth sequence
     */
    public final static short kPhoneToDevice_SEND_AUTH = (short) 0x00A1;

    /**
     * Authenticate messages from device to phone to handle the auth sequence
     */
    public final static byte kDeviceToPhone_SEND_SEED = (byte) 0x20;
    public final static byte kDeviceToPhone_AUTH_ACK = (byte) 0x21;

    /**
     * Reads the status from byte 1, after the command byte. 0 means success; 1 means a refusal and
     * any other value an error, and both of those return false. The array must hold at least two
     * bytes.
     */
    public static boolean PeripheralValueToAuthenticateResult(byte[] theValue) {
        boolean ret = false;

        if (0 == theValue[1]) {
            ret = true;
            Log.i(TAG, "PeripheralValueToAuthenticateResult: OK");
        } else {
            if (1 == theValue[1]) {
                Log.e(TAG, "PeripheralValueToAuthenticateResult: KO");
            } else {
                Log.e(TAG, "PeripheralValueToAuthenticateResult: Error");
            }
        }

        return ret;
    }

    // current crypto state
    public byte[] fCOD;

    public AES128Auth(PPLDiscoveredPeripheral peripheral) {
        this.peripheral = peripheral;
        this.service = peripheral.manager;
    }

    /**
     * if needed, this metod should clear up the last authentication state and
     * prepare for a new one
     */
    @Override
    public void clearAuthentication() {
        Log.i(TAG, "clearAuthentication");
        // Every masking step copies fCOD first, so after this the chain can only restart from a
        // new SEND_SEED exchange.
        fCOD = null;
    }

    /**
     * called when the authentication is successfully authenticated
     */
    @Override
    public void authenticationFinished() {

        byte[] clearData = new byte[16];
        // Advances the chain once without masking anything. fCOD must already hold at least 16
        // bytes from the seed exchange, otherwise this copy throws.
        System.arraycopy(fCOD, 0, clearData, 0, clearData.length);

        try {
            byte[] tmpKey = Crypto.toByte(peripheral.secretCode);
            fCOD = Crypto.encrypt(tmpKey, clearData);
        } catch (Exception ex) {
            // On a crypto failure fCOD keeps its old value and the chain does not advance.
            Log.e(TAG, "Crypto Exception: ", ex);
        }
    }

    /**
     * does not generate anything
     */
    @Override
    public void initKeyGenerationCallback(KeyGenerationCallback aCallback) {
        // Reports failure at once, since the keys in this class always come from
        // peripheral.secretCode rather than from generation.
        if (null != aCallback) {
            aCallback.keyGenerated(false, null, new Exception(
                    "AES128 does not generate key"));
        }
    }

    /**
     * sends a secure command to the device using encryption
     */
    @Override
    public boolean sendSecureCommand(byte[] aCommandBytes) {
        boolean ret = false;
        if (null == peripheral) {
            Log.e(TAG, "ILLEGAL STATE: null peripheral");

        } else if (null == peripheral.mBluetoothGatt) {
            Log.e(TAG, "ILLEGAL STATE: null peripheral.mBluetoothGatt");

        } else {
            print("SECURE COMMAND DATA", aCommandBytes);

            // Masking needs the fCOD chain from the seed exchange, so commands sent before
            // authentication are refused and false is returned.
            if (peripheral.isAuthenticated) {
                try {
                    byte[] clearData = new byte[16];
                    System.arraycopy(fCOD, 0, clearData, 0, clearData.length);

                    // encrypt data
                    for (int i = 0; i < aCommandBytes.length; i++) {
                        // A command longer than 16 bytes indexes past clearData. The exception is
                        // caught below, and false is returned.
                        aCommandBytes[i] ^= clearData[i];
                    }

                    byte[] tmpKey = Crypto.toByte(peripheral.secretCode);
                    // The next message is masked with the encryption of the bytes just used, so
                    // sender and receiver stay in step only if neither of them skips a message.
                    fCOD = Crypto.encrypt(tmpKey, clearData);
                    peripheral.dataToSend = aCommandBytes;
                    ret = peripheral.sendClearCommand(aCommandBytes);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception", ex);
                }

            } else {
                Log.e(TAG, "cannot send command: state is not authenticated");
            }
        }

        return ret;
    }

    @Override
    public byte[] onCharacteristicChanged(
            BluetoothGattCharacteristic characteristic, byte[] aData,
            byte command) {

        // Read once, so the branches below see the state as it was before this message was
        // handled.
        boolean isAuthenticated = peripheral.isAuthenticated;

        if (isAuthenticated) {
            // decrypt
            byte[] clearData = new byte[16];
            // Unmasks with the current chain value, then advances the chain, mirroring
            // sendSecureCommand. Here a message longer than 16 bytes throws from the XOR loop,
            // because that loop has no catch.
            System.arraycopy(fCOD, 0, clearData, 0, clearData.length);

            try {
                byte[] tmpKey = Crypto.toByte(peripheral.secretCode);
                fCOD = Crypto.encrypt(tmpKey, clearData);
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                // On failure the data is returned still masked, and fCOD is unchanged.
                return aData;
            }

            for (int i = 0; i < aData.length; i++) {
                aData[i] ^= clearData[i];
            }

            // After authentication the command code is taken from the first decrypted byte,
            // replacing the value the caller passed.
            command = aData[0];
        }

        // The seed and acknowledgement paths run only before authentication. Once authenticated, a
        // decrypted first byte equal to either code is passed through untouched.
        if ((kDeviceToPhone_SEND_SEED == command) && !isAuthenticated) {
            Log.e(TAG, "SEND_SEED");

            byte[] seed = new byte[16];

            // Expects the command byte plus a 16-byte seed, 17 bytes in all.
            if (aData.length != seed.length + 1) {
                Log.e(TAG, "aData.length must be == 16 + 1, but is: "
                        + aData.length);

            } else if (null == peripheral.secretCode) {
                Log.e(TAG, "INVALID STATE: fSecret is null");

            } else if (!BtcodeUtils.isAES128SecretValid(peripheral.secretCode)) {
                Log.e(TAG, "secret not valid ");

            } else {
                byte[] tmpKey = Crypto.toByte(peripheral.secretCode);
                System.arraycopy(aData, 1, seed, 0, seed.length);

                Log.i(TAG, "received seed: " + Crypto.toHex(seed));

                try {
                    fCOD = Crypto.encrypt(tmpKey, seed);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception", ex);
                    return aData;
                }

                byte[] aAuth = new byte[5];
                // Only the first four bytes of the encrypted seed go to the device. The full fCOD
                // is kept as the starting value of the masking chain.
                byte[] aPartialData = Arrays.copyOfRange(fCOD, 0, 4);
                // The cast keeps the low byte, 0xA1.
                aAuth[0] = (byte) kPhoneToDevice_SEND_AUTH;

                System.arraycopy(aPartialData, 0, aAuth, 1,
                        aPartialData.length);

                // write
                peripheral.sendClearCommand(aAuth);
            }

        } else if ((kDeviceToPhone_AUTH_ACK == command) && !isAuthenticated) {
            Log.e(TAG, "AUTH_ACK");

            // handle AUTH_ACK

            boolean aAuthenticateResult = PeripheralValueToAuthenticateResult(aData);
            // The peripheral decides what follows from the result; this class never assigns
            // isAuthenticated itself.
            peripheral.onAuthenticateResult(aAuthenticateResult);

        }

        return aData;
    }

    /**
     * Debug hex dump of a byte array. The flag is a constant false, so as written nothing is ever
     * logged.
     */
    private void print(String varName, byte[] bytes) {

        // check if debug is enabled
        final boolean print = false;

        if (print) {
            Log.e(TAG, String.format("----- %s -----", varName));

            StringBuffer string = new StringBuffer();

            for (int i = 0; i < bytes.length; ++i) {
                string.append(String.format("%x ", bytes[i]).toUpperCase());
            }

            Log.e(TAG, String.format("%s\n", string));
        }
    }

}
