/*
 * Factory that picks the concrete peripheral class for a type and passes it the Bluetooth device
 * and init code.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKPeripheralType;

public class SCKPeripheralBuilder {

    /**
     * A null type makes the enum switch throw NullPointerException before any case is chosen.
     */
    public static PPLDiscoveredPeripheral build(BluetoothDevice bluetoothDevice, String initCode, SCKPeripheralType type) {
        String TAG = SCKPeripheralBuilder.class.getSimpleName();

        PPLDiscoveredPeripheral newPeripheral;

        switch (type) {
            case Ulock:
                newPeripheral = new UlockPeripheral(bluetoothDevice,initCode);
                break;
            case SolmeriaSafe:
                newPeripheral = new SolmeriaSafePeripheral(bluetoothDevice,initCode);
                break;
            case Solmeria:
                // Each case builds a new object; nothing is cached or reused.
                newPeripheral = new SolmeriaPeripheral(bluetoothDevice,initCode);
                break;
            case Parkey:
                newPeripheral = new ParkeyPeripheral(bluetoothDevice,initCode);
                break;
            case NearSolmeria:
                newPeripheral = new NearSolmeriaPeripheral(bluetoothDevice,initCode);
                break;
            case Wittkopp:
                newPeripheral = new WittkoppPeripheral(bluetoothDevice, initCode);
                break;
            // Any other type is logged and yields null, so callers must check the result before
            // use.
            default:
                Log.e(TAG, String.format("builder type not implemented yet: %s", type.toString()));
                newPeripheral = null;
        }

        return newPeripheral;
    }

}
