/*
 * Handles the first handshake's answer. On success, the token after the status becomes a
 * ShakeResult, and the second handshake request goes straight out on the same channel. On failure,
 * onOneHands is posted to the listener.
 */
package command;

import android.content.Context;

import bean.ShakeResult;

import com.bmob.btp.callback.ShakeHandListener;

import constants.ErrorCode;

import j.Command;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.Channel;

import p.RequestManager;
import p.TransferRequest;

import util.ByteUtils;

/**
 * The first handshake's answer: [status u16][token]. Success sends the second handshake.
 */
public class ShakeHandOneCommand extends Command {

    @Override
    public void execute(Context context, Channel channel, TransferRequest task) {
        this.request = task.getPacket();
        this.finished = true;
        final ShakeHandListener listener = (ShakeHandListener) task.getListener();
        byte[] data = request.getData();
        final int code = statusCode(data);
        final ErrorCode resultCode = ErrorCode.from(code);
        if (resultCode == ErrorCode.Success) {
            // The token is every byte after the two status bytes.
            ShakeResult result = new ShakeResult(ByteUtils.toText(Arrays.copyOfRange(data, 2, data.length)));
            // The listener is not told of success here; it hears at the second handshake. The
            // request's data must be a ByteBuffer for this cast.
            channel.write((ByteBuffer) RequestManager.getInstance(context).createShakeTwoRequest(result, listener).getData());
        } else if (listener != null) {
            postResponse(new Runnable() {

                @Override
                public void run() {
                    listener.onOneHands(code, ErrorCode.getMessage(resultCode));
                }
            });
        }
    }
}
