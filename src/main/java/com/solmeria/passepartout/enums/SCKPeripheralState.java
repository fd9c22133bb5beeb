package com.solmeria.passepartout.enums;

/**
 * @property Disconnected device is disconnected
 *
 * @property Connecting intermediate state, connecting to a device still not ready
 *
 * @property Connected device connected, but not ready, authentication is needed
 *
 * @property Authenticating intermediate state, authenticating to connect device
 *
 * @property Authenticated device connected ready to communicate
 */
public enum SCKPeripheralState {

    Disconnected,
    Connecting,
    Connected,
    Authenticating,
    Authenticated

}
