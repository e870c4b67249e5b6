package net.dalsalix.mc.model;

import java.util.Date;

/**
 * One reading of the server clock: the estimated server time (null while the server's time is
 * unknown) and the phone's own time. The best time is the server time when known, else the
 * phone's time, as the same Date instance.
 */
public class ServerClockTime {

    private final Date serverTime;
    private final Date localTime;

    public ServerClockTime(Date serverTime, Date localTime) {
        this.serverTime = serverTime;
        this.localTime = localTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public Date getBestTime() {
        return serverTime != null ? serverTime : localTime;
    }
}
