package com.handmark.mpp.crypto;

/**
 * Raw RSA, handed on to BouncyCastle's engine; a public key encrypts, a private one decrypts.
 */
public class RSAEngine {
    private final org.bouncycastle.crypto.engines.RSAEngine mEngine = new org.bouncycastle.crypto.engines.RSAEngine();

    public void init(RSAKeyParameters params) {
        mEngine.init(!params.isPrivate(), params);
    }

    public byte[] processBlock(byte[] in, int inOff, int inLen) {
        return mEngine.processBlock(in, inOff, inLen);
    }
}
