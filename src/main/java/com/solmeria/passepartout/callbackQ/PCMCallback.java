/*
 * Receives one PCM bundle describing a Bluetooth event or result.
 */
package com.solmeria.passepartout.callbackQ;

public interface PCMCallback {
    public void callback(PCM pcm);
}
