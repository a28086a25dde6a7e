/*
 * Holds a type byte, a 16-byte iv and a payload, and writes them in that order into one array.
 * Byte 0 is the type, bytes 1 to 16 are the iv, and the payload follows from index 17.
 */
package o;

public final class Packet
{

    private short length;
    private byte payload[];
    private byte iv[];
    private byte type;

    public final byte[] getPayload()
    {
        return payload;
    }

    public Packet(byte payload[], byte iv[], byte type)
    {
        this.payload = payload;
        this.iv = iv;
        this.type = type;
    }

    public final byte[] toBytes()
    {
        // The length is computed once and cached; a 10-byte payload gives 1 + 10 + 16 = 27. A size
        // above 32767 turns negative as a short, and the array allocation then throws.
        if(length == 0)
        {
            // 1 byte type + 16 byte iv + payload
            int size = payload != null ? 1 + payload.length + 16 : 17;
            length = (short)size;
        }
        byte bytes[] = new byte[length];
        byte data[] = payload;
        int payloadLength = data != null ? data.length : 0;
        int offset = 16 + 1;
        bytes[0] = type;
        // The iv must have at least 16 bytes; only the first 16 are copied.
        for(int k = 0; k < 16; k++)
            bytes[k + 1] = iv[k];

        for(int l = 0; l < payloadLength; l++)
            bytes[l + offset] = payload[l];

        return bytes;
    }
}
