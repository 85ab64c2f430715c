package com.evnotec.library.help;

/**
 * CRC-16/MODBUS (poly 0xA001 reflected, init 0xFFFF) of the protocol frames.
 * Returns {high, low}; frames carry the low byte first.
 */
public final class CrcUtil {

    private CrcUtil() {
    }

    public static byte[] computeCrc(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // crc never leaves 16 bits, so the shift by 8 below yields the high byte.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // For "123456789" the CRC is 0x4B37, returned as {0x4B, 0x37}.
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
