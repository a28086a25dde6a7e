/*
 * Builds both handshake packets the same way: each call draws a new random key from SecureRandom,
 * encrypts the data with it, and keeps ciphertext, key and type byte together, so the receiver can
 * decrypt with the key it reads from the packet. As the test reads it, toBytes gives the type
 * byte, then the 16 key bytes, then the ciphertext.
 */
package protocol;

import java.security.SecureRandom;

import o.CipherUtil;
import o.Packet;

import types.CipherType;

/**
 * The handshake bodies: the params encrypted with AES under a fresh 16-byte key, which the packet
 * carries.
 */
public final class PacketBuilder {

    public static Packet createShakeOnePacket(byte[] data, short commandId, byte commandType, byte type) {
        return createPacket(data, type);
    }

    public static Packet createShakeTwoPacket(byte[] data, short commandId, byte commandType, byte type) {
        return createPacket(data, type);
    }

    private static Packet createPacket(byte[] data, byte type) {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return new Packet(CipherUtil.encrypt(data, key, CipherType.AES), key, type);
    }
}
