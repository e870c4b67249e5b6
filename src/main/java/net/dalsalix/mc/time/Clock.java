package net.dalsalix.mc.time;

import java.util.Date;

/**
 * The phone's clock.
 */
public interface Clock {

    Date getTime();
}
