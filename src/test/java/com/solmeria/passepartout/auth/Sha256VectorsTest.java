/*
 * Compares the gate's SHA-256 variant across its two implementations, using fixed messages whose
 * sizes sit on either side of the block boundaries.
 */
package com.solmeria.passepartout.auth;

import com.lanlaria.sha256.SHA256NativeTools;
import com.solmeria.passepartout.maxim.MaximSha256;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

/**
 * The gate's SHA-256 (last block's state not added back, digest reversed): SHA256Auth's own
 * vectors through the native library, and the Java copy in MaximSha256 giving the same digests.
 */
@RunWith(RobolectricTestRunner.class)
public class Sha256VectorsTest {

    @Test
    public void nativeLibraryPassesTheLibraryVectors() {
        SHA256Auth auth = new SHA256Auth();
        auth.test0();
        auth.test1();
        auth.test4();
        auth.test5();
    }

    @Test
    public void javaCopyMatchesNativeOverSeveralBlocks() {
        // 55 bytes is the most that fits one 64-byte block with padding and length, 64 fills a
        // block, 119 is the most that fits two and 150 needs three, so each block-count path is
        // covered.
        for (int size : new int[]{0, 32, 55, 64, 119, 150}) {
            byte[] message = new byte[size];
            int[] messageInts = new int[size];
            for (int i = 0; i < size; i++) {
                // The bytes wrap, so the int copy gets Java's sign-extended values: i = 4 gives
                // 159, stored as the byte -97 and copied as the int -97.
                message[i] = (byte) (i * 37 + 11);
                messageInts[i] = message[i];
            }
            byte[] expected = new byte[32];
            // Both implementations get the same size and the same two trailing arguments, so only
            // the hashing can differ.
            SHA256NativeTools.ComputeSHA256(message, size, 1, 1, expected);

            int[] result = new int[32];
            new MaximSha256().ComputeSHA256(messageInts, size, 1, 1, result);
            byte[] actual = new byte[32];
            for (int i = 0; i < 32; i++) {
                // The byte cast keeps the low 8 bits of each int, and only those are compared with
                // the native digest.
                actual[i] = (byte) result[i];
            }
            assertArrayEquals("size " + size, expected, actual);
        }
    }
}
