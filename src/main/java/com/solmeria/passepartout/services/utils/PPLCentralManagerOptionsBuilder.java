/*
 * Fluent builder that fills a PPLCentralManagerOptions. Each setter writes one field and returns
 * the builder for chaining, and build hands back the options object. That object sits in a static
 * field, so every builder instance shares whichever one the latest constructor made. Options whose
 * setter is never called keep their field defaults: null for the Boolean flags and 4 for
 * scanFrequency.
 */
package com.solmeria.passepartout.services.utils;

public class PPLCentralManagerOptionsBuilder {
	/**
	 * Static, so shared by all builder instances rather than owned by one.
	 */
	private static PPLCentralManagerOptions options;

	public PPLCentralManagerOptionsBuilder() {
		// Each construction replaces the shared options, so setters later called on an older
		// builder write into this new object.
		options = new PPLCentralManagerOptions();
	}

	public PPLCentralManagerOptionsBuilder setDeviceIdentifiers(
			String... deviceIdentifiers) {
		options.deviceIdentifiers = deviceIdentifiers;
		return this;
	}

	public PPLCentralManagerOptionsBuilder setBtcodeRoot(String btcodeRoot) {
		options.btcodeRoot = btcodeRoot;

		return this;
	}

	public PPLCentralManagerOptionsBuilder setAutoScan(boolean autoScan) {
		// The boolean autoboxes into the Boolean field, so once set it is never null.
		options.autoScan = autoScan;
		return this;
	}

	public PPLCentralManagerOptionsBuilder setScanFrequency(int frequency) {
		options.scanFrequency = frequency;
		return this;
	}

	public PPLCentralManagerOptionsBuilder setAutoConnect(boolean autoConnect) {
		options.autoConnect = autoConnect;
		return this;
	}

	public PPLCentralManagerOptionsBuilder setShouldRetryConnection(
			boolean shouldRetryConnection) {
		options.shouldRetryConnection = shouldRetryConnection;
		return this;
	}

	public PPLCentralManagerOptionsBuilder setShouldRetryAuthentication(
			boolean shouldRetryAuthentication) {
		options.shouldRetryAuthentication = shouldRetryAuthentication;
		return this;
	}

	public PPLCentralManagerOptionsBuilder setShouldRetryCharacteristicWrite(
			boolean shouldRetryCharacteristicWrite) {
		options.shouldRetryCharacteristicWrite = shouldRetryCharacteristicWrite;
		return this;
	}

	public PPLCentralManagerOptionsBuilder setShouldRetryDisconnection(
			boolean shouldRetryDisconnection) {
		options.shouldRetryDisconnection = shouldRetryDisconnection;
		return this;
	}

	public PPLCentralManagerOptionsBuilder setAutoAuthenticate(
			boolean autoAuthenticate) {
		options.autoAuthenticate = autoAuthenticate;
		return this;
	}

	public PPLCentralManagerOptions build() {
		// Returns the live object, not a copy: setters called after build, on this or any other
		// builder, change options already handed out.
		return options;
	}
}
