package com.solmeria.passepartout.services;

public interface UlockFeaturesCallback {
	/**
	 * Feature flags arrive as separate booleans, with the integer shake power alongside them.
	 */
	public void callback(boolean buzzer, boolean identify, boolean autoopen, boolean autoclose, int shakePower);
}
