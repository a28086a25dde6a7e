/*
 * Wraps the bytes of one read; SocketClient gives each DataBlock its own copy, so it stays valid
 * after the next read.
 */
package net;

/**
 * The bytes of one read from a connection.
 */
public final class DataBlock {

    private final byte[] bytes;

    public DataBlock(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
