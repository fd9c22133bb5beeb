/*
 * Format checks on btcodes and secrets: each accepts only a non-null string of one exact length
 * that contains no space.
 */
package com.solmeria.passepartout.utils;

public class BtcodeUtils {

	public static boolean isBtcodeValid(String btcode) {

		// A 12-character code without spaces passes; 11 characters, or any space, fails.
		return ((null != btcode) && (12 == btcode.length())
				&& !btcode.contains(" "));
	}

	public static boolean isAES128SecretValid(String secret) {

		return ((null != secret) && (32 == secret.length()) && !secret
				.contains(" "));
	}

	public static boolean isSHA256SecretValid(String secret) {

		return ((null != secret) && (144 == secret.length()) && !secret
				.contains(" "));
	}

}
