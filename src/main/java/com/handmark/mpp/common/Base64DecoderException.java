/*
 * A checked error that Base64.decode throws on input it cannot decode, carrying the decoder's
 * message.
 */
package com.handmark.mpp.common;

public class Base64DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
