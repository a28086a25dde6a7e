/*
 * Immutable holder of a probed address: its id, its host, its port kept as a string, and the
 * average connect time. Every field is set once in the constructor and then only read.
 */
package bean;

/**
 * The address probed and the average time of its connects in ms (-1: none connected).
 */
public class PingInfo {

    private final int id;
    private final String address;
    private final String port;
    private final long time;

    public PingInfo(int id, String address, String port, long time) {
        this.id = id;
        this.address = address;
        this.port = port;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public long getTime() {
        return time;
    }
}
