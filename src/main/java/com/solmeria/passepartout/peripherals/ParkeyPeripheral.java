package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;

import com.solmeria.passepartout.enums.SCKPeripheralType;

public class ParkeyPeripheral extends SolmeriaPeripheral {

    /*
    * constructor and lifecycle
    *
    * *************************************************************************************************
    */
    public ParkeyPeripheral(BluetoothDevice bluetoothDevice, String btCode) {
        super(bluetoothDevice, btCode);
        // Replaces the Solmeria type set by the superclass constructor and turns off command replica.
        this.type = SCKPeripheralType.Parkey;

        this.shouldCommandReplica = false;
    }


}
