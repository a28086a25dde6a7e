/*
 * Splits the byte stream of a channel into frames and dispatches each one. Every frame is a
 * two-byte length followed by that many bytes, which hold a two-byte command id, a one-byte
 * command type and the content. onData walks each received block, using PacketBuffer to carry a
 * partial frame or a lone length byte over to the next block. handlePackets assembles a complete
 * frame, builds a Packet and runs the Command that ConnectionManager creates for it, paired with
 * the matching TransferRequest.
 */
package receiver;

import android.content.Context;

import com.bmob.utils.BmobLog;

import j.Command;

import connection.ConnectionManager;
import connection.ConnectionManagerFactory;


import handler.DataHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import message.Packet;

import net.Channel;
import net.DataBlock;

import p.RequestManager;
import p.TransferRequest;

import types.CommandType;

import util.ByteUtils;

public final class ReceiveDataHandler implements DataHandler {
    /**
     * 当前连接
     */
    private Channel channel;
    private final ConnectionManager connectionManager;
    private Context context;
    /**
     * Scratch space for the two length bytes, reused on every call.
     */
    private final byte[] header = new byte[2];
    private final PacketBuffer buffer = new PacketBuffer();
    private RequestManager taskManager;

    public ReceiveDataHandler(Context context, Channel channel) {
        this.connectionManager = ConnectionManagerFactory.getInstance();
        this.channel = channel;
        this.context = context;
        this.taskManager = RequestManager.getInstance(context);
    }
    /**
     * 当收到异步数据反馈时
     */
    @Override
    public final void onData(DataBlock block) {
        try {
            InetSocketAddress address = channel.getRemoteAddress();
            // The channel is attached under its remote address on every block, before any frame is
            // handled.
            connectionManager.attach(address, channel);
            byte[] data = block.getBytes();
            int total = data.length;
            int length = data.length;
            int offset = 0;
            // length counts the unconsumed bytes of this block, and offset is recomputed as total
            // minus length after each handlePackets call.
            while (length > 0) {
                int bufferLength = buffer.getPendingLength();//在buffer里面的缓冲个数
                if (bufferLength > 0) {//是存在缓冲区的,先处理被分包存放的data队列
                    // With one pending byte, the length prefix is that byte followed by data[0],
                    // so the frame body starts at data[1].
                    if (bufferLength == 1) {//长度只有1个，那么从第二个点开始读取
                        header[0] = buffer.getPendingBytes()[0];
                        header[1] = data[0];
                        //在这一步，包长度就可以截取出来了
                        int packageLength = ByteUtils.toShort(header);
                        buffer.setExpectedLength(packageLength);

                        length = handlePackets(address, length, bufferLength, packageLength, offset, data);

                        offset = total - length;
                    } else if (bufferLength > 1) {
                        int packageLength = buffer.getExpectedLength();
                        // An expected length of 0 means the pending bytes were stored without
                        // parsing, so the prefix is read from their first two bytes.
                        if (packageLength <= 0) {//还未解析出包长度
                            header[0] = buffer.getPendingBytes()[0];
                            header[1] = buffer.getPendingBytes()[1];
                            packageLength = ByteUtils.toShort(header);
                            buffer.setExpectedLength(packageLength);
                        }

                        length = handlePackets(address, length, bufferLength, packageLength, offset, data);
                        offset = total - length;
                    }
                } else {
                    // A single trailing byte cannot give a length, so it is stored and the block
                    // ends.
                    if (length < 2) {//此次到来的字节就不够2个,先把高字节放进缓冲区
                        buffer.setPendingLength(length);
                        byte[] rest = new byte[length];
                        System.arraycopy(data, offset, rest, 0, length);
                        buffer.setPendingBytes(rest);
                        break;
                    } else {//此次到来的字节大于等于2个
                        header[0] = data[offset];
                        header[1] = data[offset + 1];
                        int packageLength = ByteUtils.toShort(header);

                        // Example: with nothing pending, a 10-byte block whose prefix says 5
                        // yields one frame from data[2] to data[6] and returns 3, so offset
                        // becomes 7 for the next frame.
                        length = handlePackets(address, length, 0, packageLength, offset, data);
                        offset = total - length;
                    }
                }
            }

        } catch (Exception e) {
            // Any exception drops the pending bytes and the rest of the block.
            BmobLog.i("BTPReceiveDataHandler 异常："+e.getMessage());
            buffer.clear();
        }
    }

    /**
     * 根据包长度截取包
     *
     * @param address
     *            连接的远程地址
     * @param length
     *            可用段的长度：length
     * @param bufferLength
     *            buffer缓存的长度
     * @param packageLength
     *            包长度
     * @param offset
     *            可用段偏移
     * @param data
     *            收到的数据
     * @return 返回可用段剩余的字节
     */
    private int handlePackets(SocketAddress address, int length,
                              int bufferLength, int packageLength, int offset, byte[] data) {

        // A frame is complete when the pending bytes and the new bytes together cover the two-byte
        // prefix plus packageLength.
        if (length + bufferLength >= packageLength + 2) {// 可连接成一个包个包或得到一个包
            byte[] packet = new byte[packageLength];
            // Pending bytes past the prefix are copied first, then the rest comes from data. With
            // 2 or fewer pending bytes the body lies wholly in data, shifted by however many
            // prefix bytes are still unread.
            if (bufferLength > 2) {
                byte[] temp = buffer.getPendingBytes();
                for (int j = 0; j < bufferLength - 2; j++) {
                    packet[j] = temp[j + 2];
                }
                for (int j = 0; j < packageLength - bufferLength + 2; j++) {
                    packet[j + bufferLength - 2] = data[j + offset];
                }
            } else {
                for (int j = 0; j < packageLength; j++) {
                    packet[j] = data[j + offset + 2 - bufferLength];
                }
            }

            try {
                //解析包
                byte[] temp = packet;
                //第一步，取出ID字段，保存ID
                byte[] id = new byte[2];
                id[0] = temp[0];
                id[1] = temp[1];
                short commandId = ByteUtils.toShort(id);
                BmobLog.i("接收到的ID："+ commandId);
                //第二步，取出第三位，保存协议类型
                byte commandType = temp[2];
                BmobLog.i("接收到的commandType："+ commandType);
                //第三步，取出content内容
                byte[] content = new byte[temp.length - 2 - 1];//头字节是2个，一个byte字节是1个
                for (int i = 0; i < temp.length - 2 - 1; i++) {
                    content[i] = temp[i + 3];
                }

                Packet message = new Packet(commandId, CommandType.fromByte(commandType), content);
                Command command = this.connectionManager.createCommand(address, commandId, CommandType.fromByte(commandType));
                // Packets with no registered request get a new TransferRequest with null listener
                // and data, so the command still has a request to read the packet from.
                TransferRequest task = this.taskManager.findRequestById(commandId);
                if(task == null){
                    task = new TransferRequest(commandId,CommandType.fromByte(commandType),null,null);
                }
                task.setPacket(message);
                command.execute(this.context, this.channel, task);
                // Finished commands are released from the ConnectionManager under this address and
                // command id.
                if (command.isFinished()) {
                    this.connectionManager.release(address, command.getCommandId());
                }
                command.clear();
            } catch (Exception e) {
                // Errors inside one command are only logged, so the buffer is still cleared and
                // the remaining bytes are still processed.
                BmobLog.i("BTPReceiveDataHandler 异常："+e.getMessage());
            }
            this.buffer.clear();

            // Returns the bytes of this block left after the frame; for example, 10 available with
            // 3 pending and a length of 8 gives 10 - 8 + 3 - 2 = 3.
            return length - packageLength + bufferLength - 2;//返回剩余字节
        } else {//不能连成包，请存入缓存
            // Otherwise all pending bytes plus the rest of the block are kept together, and
            // returning 0 ends the loop in onData until more data arrives.
            byte[] packet = new byte[length + bufferLength];
            //从缓存中取数据信息
            if (bufferLength > 0) {
                byte[] temp = buffer.getPendingBytes();
                for (int j = 0; j < bufferLength; j++) {
                    packet[j] = temp[j];
                }
            }

            for (int j = 0; j < length; j++) {
                packet[j + bufferLength] = data[j + offset];
            }
            buffer.setPendingBytes(packet);
            buffer.setPendingLength(packet.length);
            return 0;
        }
    }
}
