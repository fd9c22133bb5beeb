package com.solmeria.passepartout.auth;

import android.bluetooth.BluetoothGattCharacteristic;

import com.solmeria.passepartout.services.KeyGenerationCallback;

/**
 * interface to be implemented to handle different AUTH models
 */
public interface ISolmeriaAuth {

    /**
     * if needed, this metod should clear up the last authentication state and
     * prepare for a new one
     */
    public void clearAuthentication();

    /**
     * called when the authentication is successfully authenticated
     */
    public void authenticationFinished();

    /**
     * Read a message from BTLE layer, return a buffer that contains command-code
     * first, and the message in clear!
     *
     * @return decrypted message with command code
     */
    public byte[] onCharacteristicChanged(BluetoothGattCharacteristic characteristic,
                                          byte[] data, byte command);

    /**
     * starts key generation and triggers a callback when it is finished
     */
    public void initKeyGenerationCallback(KeyGenerationCallback aCallback);

    /**
     * sends a secure command to the device using encryption
     *
     * @param data for the command
     * @return was the command sent?
     */
    public boolean sendSecureCommand(byte[] data);

}
