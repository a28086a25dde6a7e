/*
 * Lays out a Packet as one frame ready for Channel.write.
 */
package message;

import java.nio.ByteBuffer;

import types.CommandType;

/**
 * A frame to send: [length u16 = 3 + body][command id u16][command type u8][body], big-endian.
 */
public final class OutboundMessage extends Packet {

    public OutboundMessage(short commandId, CommandType type, byte[] body) {
        super(commandId, type, body);
    }

    public ByteBuffer getPacket() {
        byte[] body = getData() == null ? new byte[0] : getData();
        // 5 header bytes plus the body: a 10-byte body gives 15 bytes with length 13; a null body
        // goes out empty.
        ByteBuffer buffer = ByteBuffer.allocate(5 + body.length);
        buffer.putShort((short) (3 + body.length)).putShort((short) getCommandId()).put((byte) getProtocol().getValue()).put(body);
        // flip sets the limit to what was put and the position to 0, so a write sends the whole
        // frame.
        buffer.flip();
        return buffer;
    }
}
