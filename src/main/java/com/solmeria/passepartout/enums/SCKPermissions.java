package com.solmeria.passepartout.enums;

public enum SCKPermissions {
    PermissionUndefined (0),
    PermissionInstallerFW    (0x02),
    PermissionInstallerHW    (0x04),
    PermissionAdmin          (0x05),
    PermissionAdminOwner     (0x06),
    PermissionOwner          (0x07),
    PermissionGuest          (0x08),
    PermissionSuperguest     (0x09);

    private int type;

    SCKPermissions(final int type) {
        this.type = type;
    }

    /**
     * Returns the numeric value for this permission
     */
    public int getNumericType() {
        return type;
    }

    /**
     * Returns the PermissionType instance matching the value of the
     * permission numeric value, or null if such constant does not exist.
     */
    public static SCKPermissions valueWith(int index) {
        for (SCKPermissions t : SCKPermissions.values()) {
            if (t.getNumericType() == index) {
                return t;
            }
        }
        return null;
    }
}
