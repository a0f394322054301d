package com.lanvetix.decodertester.device;

/**
 * Big-endian reads from a byte array, and compaction of a parse cache.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Signed 32 bits: bytes FF FF FF FF read as -1. offset + 3 must lie within data.
     */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Unsigned, 0 to 65535.
     */
    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Moves length bytes at offset to the front of data and returns the new length.
     */
    public static int compact(byte[] data, int offset, int length) {
        // Overlapping ranges are fine, as arraycopy behaves as if through a temporary array.
        System.arraycopy(data, offset, data, 0, length);
        return length;
    }
}
