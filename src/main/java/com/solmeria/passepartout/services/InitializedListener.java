/*
 * Callback that receives the PPLCentralManager once it reports initialization.
 */
package com.solmeria.passepartout.services;

public interface InitializedListener {
	public void onInitialized(PPLCentralManager pplCentralManager);
}
