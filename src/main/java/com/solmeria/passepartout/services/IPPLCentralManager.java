/*
 * Contract for a Bluetooth central manager: it is initialized with PPLCentralManagerOptions,
 * starts and stops scanning, returns or restores peripherals by btcode, and keeps secrets per
 * btcode that can be checked, read, set, removed or exported together as JSON.
 */
package com.solmeria.passepartout.services;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;

import org.json.JSONObject;

public interface IPPLCentralManager {
	// Initialization
	public boolean initialize(PPLCentralManagerOptions options);

	public PPLCentralManagerOptions getOptions();

	public void startScan();

	public void stopScan();

	/**
	 * The three overloads differ in how much the caller supplies: peripheral class, btcode and
	 * real address.
	 */
	public <T extends PPLDiscoveredPeripheral> T getOrRestorePeripheralWithBtcode(
			Class<T> clazz, String btcode, String realAddress);

	public <T extends PPLDiscoveredPeripheral> T getOrRestorePeripheralWithBtcode(
			Class<T> clazz, String btcode);

	/**
	 * This overload takes no Class, so T is inferred from the call site's assignment target.
	 */
	public <T extends PPLDiscoveredPeripheral> T getOrRestorePeripheralWithBtcode(
			String btcode);

	public boolean hasSecretForBtcode(String btcode);

	public String secretForBtcode(String btcode);

	/**
	 * Accepts any Object as the secret, while secretForBtcode returns a String.
	 */
	public boolean setSecretForBtcode(String btcode, Object secret);

	public void removeSecretForBtcode(String btcode);

	public void removeAllSecrets();

	public JSONObject allSecrets();
}
