package com.solmeria.passepartout.services.utils;

public class PPLCentralManagerOptions {
	
	public String[] deviceIdentifiers; // An Array containing every String that could be contained into a ulockDevice localName (for example [“ulock”, “0917-03-007”], if your ulockDevices have localName like “ulock0917”)
	public String btcodeRoot;  // The btcodeRoot that gives access to bluetooth unlocks
										   
	/**
	 * The Boolean flags are boxed and stay null until set, so unboxing a flag that was never set
	 * throws NullPointerException.
	 */
	public Boolean autoScan; // Set to true if you want to have the PPLCentralManager scan for devices periodically.

	public Boolean autoConnect; // Set to true if you want to automatically connect to the scanned devices.

	/**
	 * Primitive, so it never stays unset; it holds 4 unless a setter changes it.
	 */
	public int scanFrequency = 4; // Indicates the frequency of scans. Defaults to 4.
	
	public Boolean shouldRetryConnection; // Should retry to connect if connection failed.
	public Boolean shouldRetryAuthentication; // Should retry to authenticate if authentication failed.
	public Boolean shouldRetryCharacteristicWrite; // Should retry to write a characteristic if characteristic write failed.
	public Boolean shouldRetryDisconnection; // Should retry to disconnect if disconnection failed.
	
	public Boolean autoAuthenticate; // Should authenticate device after connection is successful.
	
	/**
	 * Protected, so code outside this package obtains options through
	 * PPLCentralManagerOptionsBuilder.
	 */
	protected PPLCentralManagerOptions() {
		super();
	}
}
