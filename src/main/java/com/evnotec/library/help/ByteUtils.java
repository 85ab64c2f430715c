/*
 * Static helpers that turn bytes into hex or radix text and pack or unpack big-endian 16- and
 * 32-bit values; no state is kept between calls.
 */
package com.evnotec.library.help;

import java.math.BigInteger;
import java.util.Formatter;

public class ByteUtils {

    /**
     * Writes only the first length bytes as uppercase pairs joined by colons, e.g. {0x0A, (byte)
     * 0xFF} with length 2 gives "0A:FF"; length 0 gives "".
     */
    public static String formatHex(byte[] byteData, int length) {

        StringBuilder stringBuilder = new StringBuilder(byteData.length * 3);

        Formatter formatter = new Formatter(stringBuilder);

        for (int i = 0; i < length; i++) {
            if (i < length - 1)
                formatter.format("%02X:", byteData[i]);
            else
                formatter.format("%02X", byteData[i]);
        }

        formatter.close();

        return stringBuilder.toString();

    }

    public static String byteToHex(byte b) {

        String result = "";
        // Negative bytes add 256, so -1 becomes 255 and prints as "ff"; output is lowercase, and
        // bytesToHex puts a space after every byte, the last included.
        if (b < 0) {
            result += Integer.toString(256 + b, 16);
        } else if (b <= 0x0F) {
            result += "0" + Integer.toString(b, 16);
        } else {
            result += Integer.toString(b, 16);
        }
        return result;

    }

    public static String bytesToHex(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result += byteToHex(b[i]) + " ";
        }
        return result;
    }

    public static byte[] shortToBytes(short shortVal) {
        byte[] result = new byte[2];
        result[0] = (byte) (shortVal >> 8);
        result[1] = (byte) shortVal;
        return result;
    }

    public static String toRadixString(byte[] data, int radix) {
        // Signum 1 reads the bytes as an unsigned number, so {(byte) 0xFF} in radix 16 gives "ff"
        // rather than a negative value, and leading zero bytes leave no digits.
        BigInteger integer = new BigInteger(1, data);
        return integer.toString(radix);
    }

    public static int bytesToInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24
                | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF);
    }

    public static int bytesToShort(byte high, byte low) {
        // Masking keeps the result in 0..65535 even for a negative high byte: high (byte) 0x80 and
        // low 0x01 give 0x8001, which is 32769.
        int val = (high << 8) & 0xFF00;
        val |= low & 0x00FF;
        return val;
    }

    public static boolean isOne(float val) {
        // The cast truncates toward zero, so 1.9f counts as one while 0.99f and 2.0f do not.
        if ((int) val == 1) {
            return true;
        } else {
            return false;
        }
    }

}
