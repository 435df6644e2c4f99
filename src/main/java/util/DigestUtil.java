/*
 * Produces a lowercase hex MD5 of a byte array. md5Hex passes the algorithm name down through
 * hashHex, hashChars and digest, then bytesToHex formats the digest.
 */
package util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 哈希工具类
 *
 */
public abstract class DigestUtil {
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public DigestUtil() {
    }

    public static String md5Hex(byte[] bytes) {
        return hashHex("MD5", bytes);
    }


    private static MessageDigest getMessageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown unchecked, so callers of md5Hex need no
            // checked-exception handling.
            throw new IllegalStateException("Could not find MessageDigest with algorithm \"" + algorithm + "\"", e);
        }
    }



    private static byte[] digest(String algorithm, byte[] bytes) {
        return getMessageDigest(algorithm).digest(bytes);
    }


    private static String hashHex(String algorithm, byte[] bytes) {
        char[] hash = hashChars(algorithm, bytes);
        return new String(hash);
    }


    private static char[] hashChars(String algorithm, byte[] bytes) {
        return bytesToHex(digest(algorithm, bytes));
    }

    //byte转hex
    private static char[] bytesToHex(byte[] bytes) {
        // The fixed length of 32 matches MD5's 16-byte digest. Each byte fills two slots, and i/2
        // picks that byte.
        char[] result = new char[32];
        for (int i = 0; i < result.length; i += 2) {
            byte b = bytes[i / 2];
            // The shift sign-extends negative bytes, so the mask keeps only the high nibble. For
            // byte 0xF0 this gives 15, which is 'f'.
            result[i] = HEX_DIGITS[(b >>> 4) & 0xf];
            result[i + 1] = HEX_DIGITS[b & 0xf];
        }
        return result;
    }



}
