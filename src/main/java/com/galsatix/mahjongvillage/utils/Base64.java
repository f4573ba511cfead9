package com.galsatix.mahjongvillage.utils;

/**
 * Base64 decoding for the purchase keys and signatures, handed on to the framework's decoder.
 * Malformed input throws IllegalArgumentException.
 */
public class Base64 {
    /**
     * Static helper only; no instances.
     */
    private Base64() {
    }

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
