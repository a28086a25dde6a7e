/*
 * Encodes a number as two big-endian bytes.
 */
package util;

public final class CommandBytes {

    /** the number as two big-endian bytes, as a GetBusiData sub command goes on the wire */
    public static byte[] encode(int value) {
        // 258 gives {1, 2}; bits above the lowest 16 are dropped.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
