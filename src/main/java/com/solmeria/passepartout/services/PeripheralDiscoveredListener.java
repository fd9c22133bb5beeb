package com.solmeria.passepartout.services;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;

public interface PeripheralDiscoveredListener {
	/**
	 * Called per discovered peripheral with its uuid and whether it is connectable.
	 */
	public void discovered(String uuid,
			PPLDiscoveredPeripheral pplDiscoveredPeripheral, boolean connectable);
}
