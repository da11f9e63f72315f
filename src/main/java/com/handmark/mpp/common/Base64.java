/*
 * Encodes and decodes Base64 through java.util.Base64 and wraps decode errors in a checked
 * exception.
 */
package com.handmark.mpp.common;

/**
 * Standard Base64 with "=" padding and no line breaks, handed on to java.util.Base64.
 */
public final class Base64 {
    private Base64() {}

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            // The MIME decoder skips line breaks and other characters outside the alphabet;
            // malformed input becomes a Base64DecoderException.
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        // ISO-8859-1 maps each byte to exactly one char, so the bytes reach the decoder unchanged.
        return decode(new String(source, java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
