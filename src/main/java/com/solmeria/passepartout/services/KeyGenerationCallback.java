/*
 * Reports a key generation outcome: success flag, public key string and any exception.
 */
package com.solmeria.passepartout.services;

public interface KeyGenerationCallback {
	public void keyGenerated(boolean ok, String publicKey, Exception exception);
}
