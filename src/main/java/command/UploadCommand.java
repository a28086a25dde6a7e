/*
 * Handles the answers to one upload. After the status check, the byte after the status picks the
 * path. Flag 0 marks the task running and streams the local file in blocks of the server's size,
 * leaving the command unfinished so that the closing flag 1 answer can complete it. Flag 1 saves
 * the name and url in TransferDatabase, marks the task done, removes the request and posts the
 * success. Any failure marks the task ERROR and posts the error.
 */
package command;

import android.content.Context;

import bean.UploadFile;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.UploadListener;

import constants.ErrorCode;

import db.TransferDatabase;

import j.Command;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import message.OutboundMessage;

import net.Channel;

import org.json.JSONObject;

import p.RequestManager;
import p.TransferRequest;
import p.TransferStatus;

import types.CommandType;

import util.ByteUtils;

/**
 * An upload's answers: [status u16][0][{"blockSize"}] sends the file as [1][block] frames in
 * order; [status u16][1][{"fileName","url"}] says the server holds it whole.
 */
public class UploadCommand extends Command {

    @Override
    public void execute(Context context, Channel channel, TransferRequest task) {
        this.request = task.getPacket();
        UploadListener listener = (UploadListener) task.getListener();
        try {
            // The task's data must be a map carrying the UploadFile under "file"; any other shape
            // fails the cast and is reported as a parse error.
            UploadFile file = (UploadFile) ((Map) task.getData()).get("file");
            byte[] data = request.getData();
            int code = statusCode(data);
            ErrorCode resultCode = ErrorCode.from(code);
            if (resultCode != ErrorCode.Success) {
                fail(task, listener, code, ErrorCode.getMessage(resultCode));
                return;
            }
            // The JSON starts at byte 3, after the two status bytes and the flag byte.
            JSONObject json = new JSONObject(ByteUtils.toText(Arrays.copyOfRange(data, 3, data.length)));
            if (data[2] == 0) {
                task.setFlags(TransferStatus.STATUS_RUNNING);
                sendBlocks(channel, task, file, json.getInt("blockSize"), listener);
            } else {
                String fileName = json.getString("fileName");
                String url = json.getString("url");
                TransferDatabase.getInstance(context).saveUpload(file.getFilePath(), file.getFileSize(), fileName, url);
                task.setFlags(TransferStatus.STATUS_DONE);
                this.finished = true;
                RequestManager.getInstance(context).removeRequest(getCommandId());
                BmobProFile.getInstance(context).postUploadSuccess(listener, fileName, url);
            }
        } catch (Exception e) {
            fail(task, listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
        }
    }

    private void sendBlocks(Channel channel, TransferRequest task, UploadFile file, int blockSize, final UploadListener listener)
            throws IOException {
        long size = file.getFileSize();
        long sent = 0;
        // One spare byte at the front holds the frame marker 1; it is set once and reused for
        // every frame.
        byte[] block = new byte[blockSize + 1];
        block[0] = 1;
        InputStream in = new FileInputStream(file.getFilePath());
        try {
            int count;
            // At most the remaining bytes are read. A 2500-byte file with block size 1000 goes as
            // 1000, 1000 and 500 bytes, in frames of 1001, 1001 and 501.
            while (sent < size && (count = in.read(block, 1, (int) Math.min(blockSize, size - sent))) != -1) {
                // The channel is checked before each frame, so a closed connection stops the
                // upload with SDK_ERROR_CONNECT_SOCKET_FAIL.
                if (!channel.isOpen()) {
                    fail(task, listener, ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(),
                            ErrorCode.getMessage(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
                    return;
                }
                // Only count + 1 bytes are copied, because a short read leaves bytes of the
                // previous block in the rest of the buffer.
                channel.write(new OutboundMessage((short) getCommandId(), CommandType.UpLoad, Arrays.copyOf(block, count + 1)).getPacket());
                sent += count;
                // 100 comes with the success
                if (sent < size) {
                    // In the 2500-byte example the listener gets 40, then 80; the sum is done in
                    // long, so large sizes do not overflow.
                    final int percent = (int) (sent * 100 / size);
                    postResponse(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onProgress(percent);
                            }
                        }
                    });
                }
            }
        } finally {
            in.close();
        }
    }

    private void fail(TransferRequest task, UploadListener listener, int code, String msg) {
        // Also sets finished, so every failure path ends the command the same way.
        task.setFlags(TransferStatus.ERROR);
        this.finished = true;
        postError(listener, code, msg);
    }
}
