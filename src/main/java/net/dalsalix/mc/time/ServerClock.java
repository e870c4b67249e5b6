package net.dalsalix.mc.time;

import net.dalsalix.mc.model.ServerClockTime;

/**
 * The best known estimate of the backend's time.
 */
public interface ServerClock {

    ServerClockTime getTime();
}
