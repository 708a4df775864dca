/*
 * Empty abstract base type for the signing blocks that the native getSigningBlock in TpkSig
 * returns.
 */
package com.veltenia.sign;

public abstract class SigningBlock {
}
