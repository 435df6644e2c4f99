/*
 * Static byte array helpers: uppercase hex formatting, range copies built on Arrays.copyOfRange,
 * concatenation, and little-endian splitting of an int whose length depends on its value.
 */
package util;

import java.util.Arrays;

/**
 * byte 相关工具类
 *
 */
public class ByteUtil {
    private static final char[] HEX_CHARS;

    /**
     * 转换byte数组中的有效值字符串
     */
    public static String toHexString(byte[] b) {
        if (b == null) return null;
        char[] hex = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Masking makes bytes at or above 0x80 non-negative. For 0xAB, v is 171, v>>>4 is 10
            // giving 'A', and v&0x0F is 11 giving 'B'.
            int v = b[i] & 0xFF;
            hex[i * 2] = HEX_CHARS[v >>> 4];
            hex[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hex);
    }


    public static byte[] copyRange(byte[] original, int startIndex, int length) {
        // If the range runs past the end of the array, the copy is padded with zeros. A start that
        // is negative or beyond the array's length throws.
        return Arrays.copyOfRange(original, startIndex, startIndex + length);
    }

    /**
     * 拷贝目标后至结尾的byte数组
     *
     * @param startIndex 起始位置
     */
    public static byte[] copyFrom(byte[] original, int startIndex) {
        return Arrays.copyOfRange(original, startIndex, original.length);
    }

    /**
     * 拼接两个字节数组
     */
    public static byte[] concat(byte[] leftBytes, byte[] rightBytes) {
        if (leftBytes == null || rightBytes == null) {
            throw new IllegalArgumentException("source byte can't be null !");
        }
        byte[] dst = new byte[leftBytes.length + rightBytes.length];
        System.arraycopy(leftBytes, 0, dst, 0, leftBytes.length);
        System.arraycopy(rightBytes, 0, dst, leftBytes.length, rightBytes.length);
        return dst;
    }

    /**
     * 将int型数字分解成byte数组形式
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        // Values 0 to 9 give one byte, 10 to 17 give two, 18 to 25 give three, and every other
        // value, negatives included, gives four bytes, lowest byte first. For example, 20 becomes
        // {20,0,0} and -1 becomes four 0xFF bytes.
        if (value < 0x1a && value >= 0) {
            if (value >= 0x12) {
                src = new byte[3];
                src[0] = (byte) (value & 0xFF);
                src[1] = (byte) ((value >>> 8) & 0xFF);
                src[2] = (byte) ((value >>> 16) & 0xFF);
            } else if (value >= 10) {
                src = new byte[2];
                src[0] = (byte) (value & 0xFF);
                src[1] = (byte) ((value >>> 8) & 0xFF);
            } else {
                src = new byte[1];
                src[0] = (byte) (value & 0xFF);
            }
        } else {
            src[0] = (byte) (value & 0xFF);
            src[1] = (byte) ((value >>> 8) & 0xFF);
            src[2] = (byte) ((value >>> 16) & 0xFF);
            src[3] = (byte) ((value >>> 24) & 0xFF);
        }

        return src;
    }


    public static boolean isEmpty(byte[] src) {
        return src == null || src.length == 0;
    }

    static {
        HEX_CHARS = "0123456789ABCDEF".toCharArray();
    }


}
