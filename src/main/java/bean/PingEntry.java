/*
 * Immutable record of one connect attempt, kept in a PingData list and written there as
 * {"ip","time"}.
 */
package bean;

/**
 * One connect: from which network ip, and how long it took in ms (-1: it failed).
 */
public class PingEntry {

    private final String ip;
    private final long time;

    public PingEntry(String ip, long time) {
        this.ip = ip;
        this.time = time;
    }

    public String getIp() {
        return ip;
    }

    public long getTime() {
        return time;
    }
}
