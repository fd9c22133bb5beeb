/*
 * Holds the device, GATT service, characteristic, error and name of one Bluetooth event, so they
 * can be passed as a single object to PCMCallback.callback. All fields are public and are set once
 * by the constructor. toString shows only the error and the name, leaving out the Bluetooth
 * objects.
 */
package com.solmeria.passepartout.callbackQ;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class PCM {
    public BluetoothGattCharacteristic PCMCharacteristic;
    public Error PCMError;
    public BluetoothDevice PCMPeripheral;
    public BluetoothGattService PCMService;
    public String PCMName;

    public PCM(BluetoothDevice peripheral,
               BluetoothGattService service,
               BluetoothGattCharacteristic characteristic,
               Error error, String name) {
        this.PCMCharacteristic = characteristic;
        this.PCMError = error;
        this.PCMName = name;
        this.PCMPeripheral = peripheral;
        this.PCMService = service;
    }

    @Override
    public String toString() {
        return "PCM{, PCMError=" + PCMError +
                ", PCMName='" + PCMName + '\'' +
                '}';
    }
}
