/*
 * Base of the handlers for one request's answers. It holds the request Packet, whose command id
 * and type match the answers that belong to it, and the finished flag that says when it can be
 * dropped. Subclasses do their work in execute and deliver results to listeners on the main thread
 * through postResponse and postError.
 */
package j;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bmob.btp.callback.BaseListener;

import java.util.Arrays;

import message.Packet;

import net.Channel;

import p.TransferRequest;

import types.CommandType;

import util.ByteUtils;

/**
 * Handles the answers of one request: ConnectionManager keeps it by command id until it is
 * finished.
 */
public abstract class Command {

    protected boolean finished;
    protected Packet request;

    public int getCommandId() {
        // request must be set by the subclass before this is called.
        return request.getCommandId();
    }

    public CommandType getProtocol() {
        return request.getProtocol();
    }

    public boolean isFinished() {
        return finished;
    }

    public abstract void execute(Context context, Channel channel, TransferRequest task);

    public void clear() {
    }

    /** called when the command's server address is reached on a new connection */
    public void resume() {
    }

    /** the code of an answer's leading [status u16]: 30000 + the status, as ErrorCode has it */
    protected static int statusCode(byte[] data) {
        // Leading bytes 0x00 0x05 give 5, so the code is 30005; the bytes are read unsigned, and
        // nothing after the first two is read.
        return 30000 + ByteUtils.toInt(Arrays.copyOfRange(data, 0, 2));
    }

    protected void postResponse(Runnable runnable) {
        // A new Handler on the main looper is used each time, so listeners run on the main thread
        // whatever thread the answer arrived on.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected void postError(final BaseListener listener, final int code, final String msg) {
        postResponse(new Runnable() {

            @Override
            public void run() {
                // With no listener, the error is dropped.
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });
    }
}
