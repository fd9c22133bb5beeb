/*
 * Contract for a discovered peripheral: connect with one, two or three callbacks (connection,
 * authentication, disconnection) or with none, then disconnect or send an identify request.
 */
package com.solmeria.passepartout.peripherals;

import com.solmeria.passepartout.services.BluetoothResponseCallback;

public interface IPPLDiscoveredPeripheral {

	// connection methods
	public void connectCallback(BluetoothResponseCallback callback);

	public void connectCallback(BluetoothResponseCallback connectCallback, BluetoothResponseCallback authCallback);

	public void connectCallback(BluetoothResponseCallback connectCallback, BluetoothResponseCallback authCallback, BluetoothResponseCallback disconnectCallback);

	public void disconnect();

	public void connect();

	public void sendIdentify();

}
