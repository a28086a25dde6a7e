/*
 * Carries the second handshake's fields and writes them as the UTF-8 JSON body
 * {"token","userState","deviceFlag","udid","ver"}; the token comes from ShakeResult.
 */
package bean;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * The second handshake: the token the first one gave back.
 */
public class ShakeTwoParams {

    private final String token;
    private final String userState;
    private final String deviceFlag;
    private final String udid;
    private final String ver;

    public ShakeTwoParams(String token, String userState, String deviceFlag, String udid, String ver) {
        this.token = token;
        this.userState = userState;
        this.deviceFlag = deviceFlag;
        this.udid = udid;
        this.ver = ver;
    }

    public byte[] toBytes() {
        // Any null field makes Map.of throw before the JSON is built.
        return new JSONObject(Map.of("token", token, "userState", userState, "deviceFlag", deviceFlag, "udid", udid, "ver", ver))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
