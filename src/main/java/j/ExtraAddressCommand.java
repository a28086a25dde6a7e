/*
 * Handles a server reply that carries extra address entries. execute checks the two-byte status at
 * the head of the packet data, parses the rest as a JSON array of AddressInfo, and acts on each
 * entry by its type. Type 0 entries are saved as preferences. NETWORK entries start AddressTask on
 * a new thread, first fetching a network IP through RequestManager when none is saved. Failures
 * are only logged, and isFinished reports the inherited finished flag, which nothing here sets.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.CommandListener;
import com.bmob.utils.BmobLog;

import prefs.SpUtil;

import constant.ExtraType;
import constants.ErrorCode;

import extra.AddressRequest;
import extra.AddressTask;

import message.Packet;

import model.AddressInfo;

import net.Channel;

import org.json.JSONArray;
import org.json.JSONObject;

import p.RequestManager;
import p.TransferRequest;

import types.CommandType;

import util.ByteUtils;

public class ExtraAddressCommand extends Command {

    /**
     * Set at the start of execute; getCommandId and getProtocol read it, so execute must have run
     * with a non-null packet before they are called.
     */
    private Packet request;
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
        this.request = task.getPacket();
        if (this.request != null) {
            try {
                byte[] data = request.getData();
                byte[] status = new byte[2];
                for (int i = 0; i < status.length; i++) {
                    status[i] = data[i];
                }
                // The status value is offset by 30000 before ErrorCode.from maps it, so a status
                // value of 12 becomes code 30012; anything but Success is logged and the body is
                // ignored.
                int code = 30000 + ByteUtils.toInt(status);
                ErrorCode resultCode = ErrorCode.from(code);
                if (resultCode == ErrorCode.Success) {
                    // Everything after the two status bytes is the text of the JSON array.
                    byte[] body = new byte[data.length - 2];
                    for (int i = 0; i < body.length; i++) {
                        body[i] = data[i + 2];
                    }
                    String text = ByteUtils.toText(body);
                    JSONArray array = new JSONArray(text);
                    int total = array.length();
                    if (total > 0) {
                        for (int i = 0; i < total; i++) {
                            JSONObject json = array.getJSONObject(i);

                            AddressInfo info = new AddressInfo(json);

                            SpUtil config = new SpUtil(context);

                            // Type 0 overwrites extra_ip and extra_port, so with several such
                            // entries the last one in the array wins.
                            if (info.getType() == 0) {
                                String ip = info.getIp();
                                String port = info.getPort();
                                config.setValue("extra_ip", ip);
                                config.setValue("extra_port", port);
                            } else if (info.getType() == ExtraType.NETWORK) {

                                final AddressTask addressTask = AddressTask.getInstance(context);
                                String ip = config.getValue("network_ip", "");
                                // An empty saved network_ip means none is known yet, so the IP is
                                // requested asynchronously and the task is started only from
                                // onSuccess.
                                if(ip.equals("")){
                                    final AddressInfo sinfo = info;
                                    RequestManager.getInstance(context).sendCommand(channel, new CommandListener(){

                                        @Override
                                        public void onSuccess(String networkip) {
                                            AddressRequest request = new AddressRequest(context, channel,sinfo, networkip);
                                            // The AddressTask instance from getInstance gets its
                                            // request replaced before each new thread runs it.
                                            addressTask.setRequest(request);
                                            new Thread(addressTask).start();
                                        }

                                        @Override
                                        public void onError(int errorcode, String error) {

                                        }

                                    });

                                }else{
                                    AddressRequest request = new AddressRequest(context, channel,info, ip);
                                    addressTask.setRequest(request);
                                    new Thread(addressTask).start();

                                }

                            }
                        }
                    }

                } else {
                    BmobLog.i("CommandExtraAddress-->状态码错误："+ code);
                }
            } catch (Exception e) {
                // Any parsing failure, such as invalid JSON or fewer than two data bytes, is only
                // logged, and entries after the failing one are skipped.
                BmobLog.i("CommandExtraAddress解析返回的数据出错："+e);
            }

        }

    }

    @Override
    public final void clear() {

    }

    @Override
    public final void resume() {

    }

}
