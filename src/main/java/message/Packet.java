/*
 * Holds a frame's parts, keeping the body array as given rather than copying it. OutboundMessage
 * builds on it, and Command keeps one as the request its answers match.
 */
package message;

import types.CommandType;

/**
 * One frame's command id, command type and body.
 */
public class Packet {

    private final short commandId;
    private final CommandType protocol;
    private final byte[] data;

    public Packet(short commandId, CommandType protocol, byte[] data) {
        this.commandId = commandId;
        this.protocol = protocol;
        this.data = data;
    }

    /**
     * Widened from short, so an id above 32767 comes back negative.
     */
    public int getCommandId() {
        return commandId;
    }

    public CommandType getProtocol() {
        return protocol;
    }

    public byte[] getData() {
        return data;
    }
}
