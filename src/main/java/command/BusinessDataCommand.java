/*
 * Handles the GetBusiData answer. It reads the status, then the sub-type and the text body, and
 * either stores settings or the network ip in SpUtil or tells the listener, whose type must match
 * the sub-type. A status other than success reports the error and leaves the request in
 * RequestManager. Every other run removes the request, and a parse failure is reported as
 * SDK_ERROR_PARSE_EXCEPTION.
 */
package command;

import android.content.Context;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.ThumbnailListener;

import constants.ErrorCode;

import j.Command;

import java.util.Arrays;

import net.Channel;

import org.json.JSONObject;

import p.RequestManager;
import p.TransferRequest;

import prefs.SpUtil;

import util.ByteUtils;

/**
 * A GetBusiData answer, [status u16][sub u16][body]: 0 the user settings, 1 a thumbnail, 2 the
 * ping report's acknowledgement, 3 the client's network ip as the server sees it.
 */
public class BusinessDataCommand extends Command {

    @Override
    public void execute(Context context, Channel channel, TransferRequest task) {
        this.request = task.getPacket();
        // finished is set before any parsing, so it is true on every path, errors included.
        this.finished = true;
        // Sub-types 2 and 3 need a CommandListener; any other kind fails the cast there and is
        // reported as a parse error.
        final BaseListener listener = (BaseListener) task.getListener();
        try {
            byte[] data = request.getData();
            int code = statusCode(data);
            ErrorCode resultCode = ErrorCode.from(code);
            if (resultCode != ErrorCode.Success) {
                postError(listener, code, ErrorCode.getMessage(resultCode));
                return;
            }
            int sub = ByteUtils.toInt(Arrays.copyOfRange(data, 2, 4));
            String text = ByteUtils.toText(Arrays.copyOfRange(data, 4, data.length));
            SpUtil spUtil = new SpUtil(context);
            switch (sub) {
                case 0:
                    // getString throws when a field is missing. If dns is missing, fileLimit is
                    // already stored, and then a parse error is reported.
                    JSONObject settings = new JSONObject(text);
                    spUtil.setValue("userFileLimit", settings.getString("fileLimit"));
                    spUtil.setValue("userDns", settings.getString("dns"));
                    spUtil.setValue("userScaleModels", settings.getString("scaleModels"));
                    break;
                case 1:
                    final JSONObject thumbnail = new JSONObject(text);
                    postResponse(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                ((ThumbnailListener) listener).onSuccess(thumbnail.optString("fileName"), thumbnail.optString("url"));
                            }
                        }
                    });
                    break;
                case 3:
                    spUtil.setValue("network_ip", text);
                    // the listener is told as for a ping report
                case 2:
                    // Called directly on this thread, while sub-type 1 is posted through
                    // postResponse.
                    if (listener != null) {
                        ((CommandListener) listener).onSuccess(text);
                    }
                    break;
                default:
                    break;
            }
            // Also reached for an unknown sub-type, which does nothing else.
            RequestManager.getInstance(context).removeRequest(getCommandId());
        } catch (Exception e) {
            postError(listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
        }
    }
}
