package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.tlcp.model.PassThroughRecord;

/**
 * Receives the records a lock wants passed through to the backend.
 */
public interface PassThroughConsumer {

    /**
     * @param userId The user whose exchange produced the records, or null.
     */
    void consume(String userId, List<PassThroughRecord> records);
}
