/*
 * Handles the second handshake's answer. On success it writes the user settings request and the
 * extra address request on the channel. Then, success or not, it posts onTwoHands with the channel
 * as the SocketClient.
 */
package command;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;

import constants.ErrorCode;

import j.Command;

import java.nio.ByteBuffer;
import java.util.Map;

import net.Channel;

import p.RequestManager;
import p.TransferRequest;

import socket.SocketClient;

/**
 * The second handshake's answer: [status u16]. Success asks for the user settings and the server
 * addresses, then the listener gets the connection.
 */
public class ShakeHandTwoCommand extends Command {

    @Override
    public void execute(Context context, final Channel channel, TransferRequest task) {
        this.request = task.getPacket();
        this.finished = true;
        final ShakeHandListener listener = (ShakeHandListener) task.getListener();
        final int code = statusCode(request.getData());
        final ErrorCode resultCode = ErrorCode.from(code);
        if (resultCode == ErrorCode.Success) {
            RequestManager manager = RequestManager.getInstance(context);
            // Each request's data is a map whose "packet" entry holds the ByteBuffer to write;
            // both are written before the listener is posted.
            channel.write((ByteBuffer) ((Map) manager.requestBusiData().getData()).get("packet"));
            channel.write((ByteBuffer) ((Map) manager.requestExtraAddressTracker().getData()).get("packet"));
        }
        if (listener != null) {
            postResponse(new Runnable() {

                @Override
                public void run() {
                    // The channel is cast to SocketClient inside the posted task, so it must be
                    // one.
                    listener.onTwoHands((SocketClient) channel, code, ErrorCode.getMessage(resultCode));
                }
            });
        }
    }
}
