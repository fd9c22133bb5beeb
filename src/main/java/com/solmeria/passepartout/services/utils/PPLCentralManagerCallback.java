/*
 * Receives status byte, authentication outcome and RSSI results from a central manager.
 */
package com.solmeria.passepartout.services.utils;

public interface PPLCentralManagerCallback {
	public void onStatusResult(byte status);
	public void onAuthenticateResult(boolean success);
	public void onRssiResult(int rssi);
}
