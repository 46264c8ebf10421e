package com.telralix.insight.scan.util;

import org.apache.commons.codec.binary.Hex;

public class HashUtils {

    private HashUtils() {
    }

    /**
     * Lower-case hex form of the bytes.
     */
    public static String toHex(byte[] bytes) {
        // Two hex characters per byte, so a 20-byte SHA-1 digest gives 40 characters.
        return Hex.encodeHexString(bytes);
    }
}
