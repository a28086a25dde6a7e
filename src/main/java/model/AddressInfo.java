/*
 * Reads one address from its JSON object; optInt and optString give defaults for missing keys
 * instead of throwing. The port stays text, and AddressTask parses it when it connects.
 */
package model;

import org.json.JSONObject;

/**
 * One address the server sends after the handshake; its type is 0 or an ExtraType.
 */
public class AddressInfo {

    private final int id;
    private final int type;
    private final String ip;
    private final String port;

    public AddressInfo(JSONObject json) {
        id = json.optInt("id");
        type = json.optInt("type");
        ip = json.optString("ip");
        port = json.optString("port");
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
