/*
 * Eight device status values, running from a device without firmware through installation, test
 * and admin stages to running or disabled.
 */
package com.solmeria.passepartout.enums;

public enum SCKBtCodeStatus {
    BtCodeStatusDeviceWithoutFirmware,
    BtCodeStatusDeviceWithFirmware,
    BtCodeStatusReadyToInstall,
    BtCodeStatusInstalledOnTest,
    BtCodeStatusReadyToAdmin,
    BtCodeStatusUpAndRunningWithAdmin,
    BtCodeStatusUpAndRunningWithOwners,
    BtCodeStatusDisabled
}
