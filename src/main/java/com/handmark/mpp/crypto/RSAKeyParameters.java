package com.handmark.mpp.crypto;

import java.math.BigInteger;

/**
 * An RSA key, handed on to BouncyCastle's key parameters.
 */
public class RSAKeyParameters extends org.bouncycastle.crypto.params.RSAKeyParameters {
    public RSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        super(isPrivate, modulus, exponent);
    }
}
