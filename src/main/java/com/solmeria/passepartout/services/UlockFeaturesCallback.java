package com.solmeria.passepartout.services;

public interface UlockFeaturesCallback {
	/**
	 * Feature flags arrive as separate booleans, with an integer timeout alongside them.
	 */
	public void callback(boolean always, boolean proximity, boolean identify, boolean unknown, int timeout);
}
