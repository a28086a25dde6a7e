/*
 * Represents one pending command: its id, CommandType, the listener to notify, a data payload and
 * status flags. RequestManager builds these and finds them by id, type or stored file. Its packet
 * field is a message.Packet, a different class from o.Packet.
 */
package p;

import com.bmob.btp.callback.IListener;

import message.Message;
import message.Packet;
import types.CommandType;

public final class TransferRequest extends Message
{

    private static final long serialVersionUID = 1L;
    private int requestId;
    private CommandType type;
    private IListener listener;
    /**
     * Holds either the outgoing packet object itself (handshakes, sendCommand) or a Map holding it
     * under "packet" beside a bean under "file", "thumbnail" or "ping".
     */
    private Object data;
    private Packet packet;
    /**
     * Holds a TransferStatus code; it stays 0 unless set.
     */
    private int flags;

    /**
     * Leaves every field null or 0.
     */
    public TransferRequest()
    {
    }

    public TransferRequest(int requestId, CommandType type, Object data, IListener listener)
    {
        this.requestId = requestId;
        this.data = data;
        this.listener = listener;
        this.type = type;
    }

    public final Packet getPacket()
    {
        return packet;
    }

    public final void setPacket(Packet packet)
    {
        this.packet = packet;
    }

    public final int getRequestId()
    {
        return requestId;
    }

    public final CommandType getType()
    {
        return type;
    }

    public final Object getData()
    {
        return data;
    }

    public final IListener getListener()
    {
        return listener;
    }

    public final void setFlags(int flags)
    {
        this.flags = flags;
    }

    public final int getFlags()
    {
        return flags;
    }
}
