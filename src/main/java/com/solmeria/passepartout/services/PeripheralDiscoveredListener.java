package com.solmeria.passepartout.services;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;

public interface PeripheralDiscoveredListener {
	/**
	 * Called per discovered peripheral with its btcode and whether it is newly discovered.
	 */
	public void discovered(String btcode,
			PPLDiscoveredPeripheral pplDiscoveredPeripheral, boolean newPeripheral);
}
