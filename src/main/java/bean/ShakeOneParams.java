/*
 * Carries what the client sends in the first handshake and writes it as the UTF-8 JSON body
 * {"bid","key","ver","udid","appSign","platform"}; the answer's token goes into ShakeResult and
 * then into ShakeTwoParams.
 */
package bean;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * The first handshake: the encoded app key and what the client tells of itself.
 */
public class ShakeOneParams {

    private final long bid;
    private final String key;
    private final String ver;
    private final String udid;
    private final String appSign;
    private final int platform;

    public ShakeOneParams(long bid, String key, String ver, String udid, String appSign, int platform) {
        this.bid = bid;
        this.key = key;
        this.ver = ver;
        this.udid = udid;
        this.appSign = appSign;
        this.platform = platform;
    }

    public byte[] toBytes() {
        // Map.of throws on a null value, so every string field must be set.
        return new JSONObject(Map.of("bid", bid, "key", key, "ver", ver, "udid", udid, "appSign", appSign, "platform", platform))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
