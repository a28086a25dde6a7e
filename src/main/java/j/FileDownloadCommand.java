/*
 * Handles each incoming packet of a file download. After the status bytes, the first packet
 * carries a JSON file header that opens the DownloadFileWriter and triggers an acknowledgement
 * with the offset to start from. Every later packet carries one numbered block, which is written
 * into the file at its position. Progress, success and errors go to the DownloadListener taken
 * from the TransferRequest, through postResponse and postError. When the writer reports
 * completion, finishDownload acknowledges the end to the server, marks the command finished and
 * removes the request from RequestManager.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.file.DownloadFileWriter;
import com.bmob.utils.BmobLog;

import constant.TransferType;
import constants.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import message.OutboundMessage;
import message.Packet;

import model.FileHeader;
import bean.DownloadFile;

import net.Channel;

import org.json.JSONObject;

import p.RequestManager;
import p.TransferRequest;
import p.TransferStatus;

import types.CommandType;

import util.ByteUtils;

/**
 * 下载文件
 */
public class FileDownloadCommand extends Command {

    /**
     * Kept from execute so that writeBlock, finishDownload and notifyServer, which it calls, can
     * reach the channel, listener, writer and request.
     */
    private Packet request;
    private Channel channel;
    private DownloadListener listener;
    private DownloadFile fileInfo;
    private DownloadFileWriter fileWriter;
    private Context context;
    private TransferRequest task;

    @Override
    public final int getCommandId() {
        return request.getCommandId();
    }

    @Override
    public final CommandType getProtocol() {
        return request.getProtocol();
    }

    @Override
    public final boolean isFinished() {
        return finished;
    }

    @Override
    public final void execute(final Context context, final Channel channel, TransferRequest task) {
        this.context = context;
        // The writer comes from getInstance and is given the file again on every packet, so header
        // packets and block packets work on the same writer state.
        this.fileWriter = DownloadFileWriter.getInstance(context);
        this. task = task;
        this.request = task.getPacket();
        this.listener = (DownloadListener) task.getListener();
        Map<String, Object> param = (Map<String, Object>) task.getData();
        this.fileInfo = (DownloadFile) param.get("file");
        //初始化文件信息
        fileWriter.setFile(fileInfo);
        this.channel = channel;
        try {

            byte[] data = request.getData();
            byte[] status = new byte[2];
            for (int i = 0; i < status.length; i++) {
                status[i] = data[i];
            }
            // Data layout: two status bytes, one message-type byte (0 for the file header,
            // anything else for a block), then the payload.
            byte commandType = data[2];//消息类型
            int code = 30000 + ByteUtils.toInt(status);
            ErrorCode resultCode = ErrorCode.from(code);
            if (resultCode == ErrorCode.Success) {//状态码成功
                switch (commandType) {
                    case 0://文件信息
                        byte[] body = new byte[data.length - 3];
                        for (int i = 0; i < body.length; i++) {
                            body[i] = data[i + 3];
                        }
                        String text = ByteUtils.toText(body);
                        //初始化请求头信息
                        FileHeader fileHeader = new FileHeader(new JSONObject(text));
                        fileWriter.setHeader(fileHeader);
                        fileWriter.open();
                        int type = fileInfo.getType();
                        // resumePos stays 0 for START and for any unrecognised type; CONTINUE and
                        // RESUME both restart from the writer's saved block count, which is sent
                        // in an ack whose type is always START.
                        int resumePos = 0;
                        this.task.setFlags(TransferStatus.STATUS_RUNNING);
                        state = type;
                        if(state == TransferType.START){
                            resumePos = 0;
                        }else if(state == TransferType.CONTINUE){
                            resumePos = fileWriter.getSavedBlocks();
                        }else if (state == TransferType.RESUME){
                            resumePos = fileWriter.getSavedBlocks();
                        }
                        notifyServer(TransferType.START,resumePos);
                        break;
                    default://分段数据
                        writeBlock(data);
                        break;
                }
            } else {
                postError(listener, code, ErrorCode.getMessage(resultCode));
            }
        } catch (Exception e) {
            // Exceptions here, including a short data array or bad header JSON, reach the listener
            // as a parse error.
            postError(listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
        }

    }

    @Override
    public final void clear() {

    }

    @Override
    public final void resume() {
        if (!fileWriter.isComplete()) {
            int offset = fileWriter.getBlocks();
            fileWriter.setBlocks(offset);
        }

    }
    /**
     * 传输类型
     */
    private int state = 0;

    /**
     * 写分块文件
     *
     * @param data
     */
    private void writeBlock(byte[] data) {
        // The block id width follows the header: idWidth 1 gives a four-byte id, and 0 or any
        // other value gives a two-byte id, read starting at data[3].
        int length = 2;
        int idWidth = fileWriter.getHeader().getIdWidth();
        if (idWidth == 0) {
            length = 2;
        } else if (idWidth == 1) {
            length = 4;
        }
        byte[] block = new byte[length];
        for (int j = 0; j < block.length; j++) {
            block[j] = data[j + 3];
        }
        int blockId = ByteUtils.toInt(block);
        int startPos = 0;
        int bufferSize = fileWriter.getBufferSize();
        // Each block lands at blockId times the buffer size; for example, block 5 with a buffer
        // size of 1024 starts at byte 5120.
        startPos = blockId * bufferSize;
        RandomAccessFile randomFile = null;
        try {
            randomFile = new RandomAccessFile(fileWriter.getPath(), "rw");
            randomFile.skipBytes(startPos);
            // The payload is what remains after the three leading bytes and the id; for example,
            // 1030 data bytes with a two-byte id leave 1025 payload bytes.
            byte[] remoteData = new byte[data.length - 3 - block.length];
            for (int j = 0; j < remoteData.length; j++) {
                remoteData[j] = data[j + 3 + block.length];
            }
            // Compressed payloads are inflated in chunks of bufferSize and written one after
            // another from the block's start position.
            if (fileWriter.getGzip() == 1) {//是压缩文件
                byte[] buf = new byte[fileWriter.getBufferSize()];
                ByteArrayInputStream bais = new ByteArrayInputStream(remoteData);
                GZIPInputStream zipIn = new GZIPInputStream(bais);
                int len = 0;//根据源文件读取的字节数
                while ((len = zipIn.read(buf, 0, bufferSize)) != -1) {
                    randomFile.write(buf, 0, len);
                }
                zipIn.close();
            } else {
                randomFile.write(remoteData, 0, remoteData.length);
            }

            // The block is marked and progress posted only after its bytes were written without an
            // exception.
            fileWriter.markWritten(blockId);
            final int percent = fileWriter.getProgress(blockId);
            final DownloadListener _listener = this.listener;
            postResponse(new Runnable() {
                @Override
                public void run() {//通知回调
                    if (_listener != null) {
                        try {
                            _listener.onProgress(percent);
                        } catch (Exception e) {
                        }
                    }
                }
            });

        } catch (Exception ex) {
            postError(listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), ex.getMessage());
        } finally {
            // Completion is checked even when the write threw, so finishDownload runs whenever the
            // writer reports all blocks done.
            if (fileWriter.isComplete()) {
                finishDownload();
            }
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {

                }
            }
        }
    }


    //完成下载
    private void finishDownload() {
        final DownloadListener _listener = this.listener;
        final String filePath = fileWriter.getPath();
        postResponse(new Runnable() {
            @Override
            public void run() {//通知回调
                if (_listener != null) {
                    _listener.onProgress(100);
                    _listener.onSuccess(filePath);
                }
            }
        });
        //通知服务器，说明文件接收完毕
        notifyServer(TransferType.FINISH, fileWriter.getBlocks());
        // The FINISH ack carries the writer's block count and is sent before fileWriter.finish()
        // is called.
        fileWriter.finish();
        // Setting finished lets ReceiveDataHandler release this command once execute returns.
        this.finished = true;
        task.setFlags(TransferStatus.STATUS_DONE);
        RequestManager.getInstance(context).removeRequest(getCommandId());
        //移除任务队列
    }

    /**
     * 通知服务器,发送确认消息
     * @param type 消息类型
     * @param offset 偏移量
     */
    private void notifyServer(int type,int offset) {
        try {
            // The command id is narrowed to a short for the outbound message, and the ack payload
            // comes from the writer's createAck for the given type and offset.
            ByteBuffer buffer = new OutboundMessage((short)getCommandId(),getProtocol(),fileWriter.createAck(type,offset)).getPacket();
            if (channel != null && channel.isOpen()) {
                channel.write(buffer);
            } else {
                // With no open channel the ack cannot be sent, so the request is flagged ERROR and
                // the listener gets a socket failure; exceptions while building or writing are
                // only logged.
                task.setFlags(TransferStatus.ERROR);
                postError(listener, ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), ErrorCode.getMessage(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
            }
        } catch (Exception pEx) {
            BmobLog.i("notifyServer--->type = "+type+"错误异常："+pEx.getMessage());
        }
    }
}
