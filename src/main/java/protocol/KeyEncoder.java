/*
 * Hashes the key's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 lowercase hex
 * characters.
 */
package protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import util.ByteUtils;

/**
 * The app key as the first handshake carries it: its MD5 digest in hex.
 */
public class KeyEncoder {

    public String encode(String appKey) throws Exception {
        return ByteUtils.toHex(MessageDigest.getInstance("MD5").digest(appKey.getBytes(StandardCharsets.UTF_8)));
    }
}
