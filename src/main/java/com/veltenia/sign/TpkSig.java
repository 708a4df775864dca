/*
 * Exposes native signature checks from the tpksig library, which is loaded once when the class
 * initializes.
 */
package com.veltenia.sign;

public class TpkSig {
    static {
        System.loadLibrary("tpksig");
    }

    public static native int verify(String str);

    public static native SigningBlock getSigningBlock(String str);
}
