/*
 * Holds the bytes of a frame that is split across reads, until ReceiveDataHandler can complete it.
 */
package receiver;

public final class PacketBuffer {
    /**
     * pendingBytes keeps the frame from its two-byte length prefix on; expectedLength is the
     * parsed body length, with 0 meaning not yet parsed.
     */
    private byte[] pendingBytes;
    // 缓存中的字节数
    private int pendingLength;

    private int expectedLength = 0;

    public final int getExpectedLength() {
        return this.expectedLength;
    }

    public final void setExpectedLength(int expectedLength) {
        this.expectedLength = expectedLength;
    }

    public final int getPendingLength() {
        return this.pendingLength;
    }

    public final void setPendingLength(int pendingLength) {
        this.pendingLength = pendingLength;
    }

    public final byte[] getPendingBytes() {
        return this.pendingBytes;
    }

    public final void setPendingBytes(byte[] pendingBytes) {
        this.pendingBytes = pendingBytes;
    }

    public final void clear() {
        this.pendingBytes = null;
        this.expectedLength = 0;
        this.pendingLength = 0;
    }
}
