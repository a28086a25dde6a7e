/*
 * Converts between bytes and numbers, UTF-8 text and lowercase hex.
 */
package util;

import java.nio.charset.StandardCharsets;

public final class ByteUtils {

    /** the big-endian unsigned value of the bytes */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // {0x01, 0x2c} gives 300; with more than four bytes, the first ones are shifted out.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static short toShort(byte[] bytes) {
        // {0xff, 0xff} gives 65535, which the cast turns into -1.
        return (short) toInt(bytes);
    }

    public static String toText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps the leading zero, so 0x0a gives "0a" and -1 gives "ff".
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
