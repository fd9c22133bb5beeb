package com.solmeria.passepartout.utils;

public class HexStringUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex of the bytes, two digits a byte, no separators.
	 */
	public static String printHexBinary(byte[] data) {

		char[] hex = new char[data.length * 2];

		for (int i = 0; i < data.length; i++) {
			hex[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
			hex[2 * i + 1] = HEX_DIGITS[data[i] & 0x0f];
		}

		return new String(hex);
	}

	/**
	 * Bytes of a hex string, two digits a byte, either case.
	 */
	public static byte[] hexStringToByteArray(String s) {

		byte[] data = new byte[s.length() / 2];

		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4)
					| Character.digit(s.charAt(2 * i + 1), 16));
		}

		return data;
	}

}
