package com.solmeria.passepartout.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 as AES128Auth uses it: the key is the 32 hex digit secret, and each call encrypts one
 * 16-byte block on its own (ECB, no padding).
 */
public class Crypto {

	public static byte[] toByte(String hexString) {

		return HexStringUtils.hexStringToByteArray(hexString);
	}

	public static byte[] encrypt(byte[] key, byte[] clear) throws Exception {

		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

		return cipher.doFinal(clear);
	}

	public static String toHex(byte[] buf) {

		return HexStringUtils.printHexBinary(buf);
	}

}
