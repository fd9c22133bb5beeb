/*
 * Declares native SHA-256 entry points, one over byte arrays and one over int arrays. Their
 * implementations come from the maxim_sha256_tools library, which the static block loads when the
 * class initializes.
 */
package com.lanlaria.sha256;

public class SHA256NativeTools {

    /**
     * Compute the SHA256 of the given bytes
     */
    static public native int ComputeSHA256(byte[] prom, int Romidsize, int skipconst, int reverse, byte[] result);
    static public native int ComputeSHA256Test(int[] prom, int Romidsize, int skipconst, int reverse, int[] result);


    static public native int test0();
        static {
        System.loadLibrary("maxim_sha256_tools");
    }

}
