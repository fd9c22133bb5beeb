/*
 * UUID strings for the services, proximity identifiers and characteristics the Bluetooth code
 * addresses, grouped into device, boot OTAu and application OTAu sets. Every field is public
 * static and not final, so any code can reassign a value at runtime and later readers see the
 * change.
 */
package com.solmeria.passepartout.utils;

public class SolmeriaGattAttributes {
	public static String SOLMERIA_SERVICE = "25E1452D-6402-4182-9AAA-C64936B7C487";
	public static String ULOCK_SERVICE = "88783FE1-67CF-42FB-B4B1-21DE18E3262B";
	public static String IDENTIFY_SERVICE = "71BE24EE-5E7A-4D18-B65A-FD936B7BF69E";

	/**
	 * Equal to SOLMERIA_SERVICE and ULOCK_SERVICE below it; changing one field leaves the other
	 * unchanged.
	 */
	public static String SOLMERIA_PROXIMITY_UUID = "25E1452D-6402-4182-9AAA-C64936B7C487";
	public static String ULOCK_PROXIMITY_UUID = "88783FE1-67CF-42FB-B4B1-21DE18E3262B";
	public static String PARKEY_PROXIMITY_UUID = "F770EA12-A335-49F8-8AEB-69FAC0E4E2EC";

	/**
	 * The write and read characteristics differ only in one digit near the end, so a mistyped
	 * digit silently targets the other one.
	 */
	public static String SOLMERIA_WRITE_CHARACTERISTIC = "00000000-0000-002B-504C-554747010000";
	public static String SOLMERIA_READ_CHARACTERISTIC = "00000000-0000-002B-504C-554747020000";

	public static String IDENTIFY_CHARACTERISTIC = "9DF402E4-9D41-4C23-ACF0-A57CCA5F05C2";

	// BOOT OTAu
	public static String serviceBootOtauUuid = "00001010-d102-11e1-9b23-00025b00a5a5";
	public static String characteristicVersionUuid = "00001011-d102-11e1-9b23-00025b00a5a5";
	public static String characteristicCurrentAppUuid = "00001013-d102-11e1-9b23-00025b00a5a5";

	// APPLICATION OTAu
	public static String characteristicDataTransferUuid = "00001014-d102-11e1-9b23-00025b00a5a5";
	public static String characteristicTransferControlUuid = "00001015-d102-11e1-9b23-00025b00a5a5";

	/**
	 * The boot and application OTAu UUIDs differ only in the first segment, so order and grouping
	 * here are the only guide to which set each belongs to.
	 */
	public static String serviceApplicationOtauUuid = "00001016-d102-11e1-9b23-00025b00a5a5";
	public static String characteristicGetKeysUuid = "00001017-d102-11e1-9b23-00025b00a5a5";
	public static String characteristicGetKeyBlockUuid = "00001018-d102-11e1-9b23-00025b00a5a5";

}
