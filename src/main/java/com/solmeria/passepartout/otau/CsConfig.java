package com.solmeria.passepartout.otau;

import com.solmeria.passepartout.utils.HexStringUtils;

import java.io.UnsupportedEncodingException;

/**
 * CS config of an application image. Before an image is sent, the peripheral's own CS keys are
 * merged into it, so that the update keeps the device's address, crystal trim and roots.
 *
 * The image starts with its CS config, in 16-bit little-endian words: a word count N, then N words
 * of keys, each a key id word, a length word (in words) and that many value words; the
 * application follows. Key values are held as the peripheral's CS block holds them, low byte
 * first.
 */
public class CsConfig {

	private static final int CS_KEY_BDADDR = 1;
	private static final int CS_KEY_CRYSTAL_FREQ_TRIM = 2;
	private static final int CS_KEY_IDENTITY_ROOT = 17;
	private static final int CS_KEY_ENCRYPTION_ROOT = 18;

	/**
	 * Returns a copy of the image with the keys written into its CS config: the BD address when
	 * not null (12 hex digits in display order, colons allowed), the crystal frequency trim, and the
	 * identity and encryption roots (hex of the bytes read from the peripheral's CS block).
	 *
	 * @throws IncorrectImageException if the CS config is malformed, or lacks one of these keys or
	 *                                 holds it with another length
	 */
	public static byte[] mergeKeys(final byte[] bb, String bdaddr, int xtalfreqtrim, String idRoot, String encRoot)
			throws UnsupportedEncodingException, IncorrectImageException {

		byte[] image = bb.clone();

		if (bdaddr != null) {
			byte[] address = HexStringUtils.hexStringToByteArray(bdaddr.replace(":", ""));
			byte[] stored = new byte[address.length];

			for (int i = 0; i < address.length; i++)
				stored[i] = address[address.length - 1 - i];

			setKey(image, CS_KEY_BDADDR, stored);
		}

		setKey(image, CS_KEY_CRYSTAL_FREQ_TRIM, new byte[] { (byte) xtalfreqtrim, 0 });
		setKey(image, CS_KEY_IDENTITY_ROOT, HexStringUtils.hexStringToByteArray(idRoot));
		setKey(image, CS_KEY_ENCRYPTION_ROOT, HexStringUtils.hexStringToByteArray(encRoot));

		return image;
	}

	private static void setKey(byte[] image, int keyId, byte[] value) throws IncorrectImageException {

		if (image.length < 2 || 2 + 2 * word(image, 0) > image.length)
			throw new IncorrectImageException("no CS config in image");

		int end = 2 + 2 * word(image, 0);

		for (int pos = 2; pos + 4 <= end; pos += 4 + 2 * word(image, pos + 2)) {
			if (word(image, pos) == keyId) {
				if (2 * word(image, pos + 2) != value.length || pos + 4 + value.length > end)
					throw new IncorrectImageException(String.format("CS key %d has another length", keyId));

				System.arraycopy(value, 0, image, pos + 4, value.length);
				return;
			}
		}

		throw new IncorrectImageException(String.format("CS key %d not in image", keyId));
	}

	private static int word(byte[] b, int pos) {

		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
	}

}
