/*
 * Checks CipherUtil's AES and DES round trips and the layout of a first handshake packet.
 */
package com.bmob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import o.CipherUtil;

import org.junit.Test;

import protocol.PacketBuilder;

import types.CipherType;

public class CipherUtilTest {

	private final byte[] data = "{\"token\":\"abc\"}".getBytes(StandardCharsets.UTF_8);

	@Test
	public void roundTrips() {
		byte[] aesKey = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		byte[] aes = CipherUtil.encrypt(data, aesKey, CipherType.AES);
		// Encryption must actually change the bytes.
		assertFalse(Arrays.equals(data, aes));
		assertArrayEquals(data, CipherUtil.decrypt(aes, aesKey, CipherType.AES));
		byte[] desKey = "01234567".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, CipherUtil.decrypt(CipherUtil.encrypt(data, desKey, CipherType.DES), desKey, CipherType.DES));
	}

	@Test
	public void aHandshakePacketCarriesItsKey() {
		// The test reads the packet as a type byte, then the 16-byte key, then the AES ciphertext
		// of the data, which the key read back must decrypt.
		byte[] packet = PacketBuilder.createShakeOnePacket(data, (short) 1, (byte) 1, (byte) 1).toBytes();
		assertEquals(1, packet[0]);
		byte[] key = Arrays.copyOfRange(packet, 1, 17);
		assertArrayEquals(data, CipherUtil.decrypt(Arrays.copyOfRange(packet, 17, packet.length), key, CipherType.AES));
	}

}
