/*
 * Carries, in immutable fields, what AddressTask needs for one probe: the context for reaching
 * RequestManager, the connection the report goes out on, the address to probe, and the network ip
 * that each ping entry carries.
 */
package extra;

import android.content.Context;

import model.AddressInfo;

import net.Channel;

/**
 * An address to probe, the connection to report on and the client's network ip.
 */
public class AddressRequest {

    private final Context context;
    private final Channel channel;
    private final AddressInfo info;
    private final String networkIp;

    public AddressRequest(Context context, Channel channel, AddressInfo info, String networkIp) {
        this.context = context;
        this.channel = channel;
        this.info = info;
        this.networkIp = networkIp;
    }

    public Context getContext() {
        return context;
    }

    public Channel getChannel() {
        return channel;
    }

    public AddressInfo getInfo() {
        return info;
    }

    public String getNetworkIp() {
        return networkIp;
    }
}
