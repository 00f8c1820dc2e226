/*
 * Hashes bytes into a lower-case hex MD5 string.
 */
package com.dalvarel.YesHttp.comm;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MySystemUtil {

    /**
     * Lower-case hex MD5 of the bytes, 32 characters.
     */
    public static String getMD5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            // Signum 1 keeps the value non-negative, and %032x zero-pads it, so leading zero bytes
            // still give 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
