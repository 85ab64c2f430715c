package com.hobbywing.jni;

import java.nio.ByteBuffer;

/**
 * Stand-in for the vendor's native firmware decoder (a JNI library that can't be had here).
 * It splits a database blob laid out as [int len1][image 1][int len2][image 2] (big-endian lengths)
 * into the two images; outFlag[0] is 1 on success, 0 when the blob does not fit that layout.
 */
public class Util {

    public static byte[][] parse(byte[] bootloader, String version, byte[] outFlag) {
        outFlag[0] = 0;
        try {
            ByteBuffer in = ByteBuffer.wrap(bootloader);
            byte[][] images = new byte[2][];
            for (int i = 0; i < 2; i++) {
                images[i] = new byte[in.getInt()];
                in.get(images[i]);
            }
            if (in.hasRemaining()) {
                return null;
            }
            outFlag[0] = 1;
            return images;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
