/*
 * Abstract callback reporting a Bluetooth operation's success flag and any exception.
 */
package com.solmeria.passepartout.services;

public abstract class BluetoothResponseCallback {
	public abstract void callback(boolean ok, Exception exception);
}
