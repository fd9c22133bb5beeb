/*
 * Encrypts a byte array with AES in ECB mode without padding, using a fixed key converted to bytes
 * with the platform default charset. Because there is no padding, the input length must be a
 * multiple of 16: 32 bytes yield 32 bytes of ciphertext, while 20 bytes make doFinal throw
 * IllegalBlockSizeException.
 */
package parkey.sma.com.parkey.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {

    private static final String key = "YOUR_AES_KEY_16B";

    public static final byte[] encrypt(byte[] clear) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

}
