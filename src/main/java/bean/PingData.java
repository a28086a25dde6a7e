/*
 * Gathers the result of probing one address, with one entry per connect attempt, and writes it as
 * the UTF-8 JSON body {"id","address","port","time","count","list":[{"ip","time"}]}.
 */
package bean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ping report sent to the server.
 */
public class PingData {

    private final int id;
    private final String address;
    private final String port;
    private final long time;
    private final int count;
    private final List<PingEntry> list;

    public PingData(int id, String address, String port, long time, int count, List<PingEntry> list) {
        this.id = id;
        this.address = address;
        this.port = port;
        this.time = time;
        this.count = count;
        this.list = list;
    }

    public byte[] toBytes() {
        // Each PingEntry becomes a two-field map, so JSONObject writes the list as an array of
        // objects; a null list throws here.
        List<Map<String, Object>> entries = new ArrayList<>();
        for (PingEntry entry : list) {
            entries.add(Map.of("ip", entry.getIp(), "time", entry.getTime()));
        }
        return new JSONObject(Map.of("id", id, "address", address, "port", port, "time", time, "count", count, "list", entries))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
