package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

import net.dalsalix.mc.tlcp.model.PassThroughRecord;

/**
 * Forwards records received from a lock to the backend.
 */
public interface PassThroughManager {

    /**
     * Uploads the records of the given lock.
     *
     * @param userId The user on whose behalf the records are uploaded, or null.
     * @param lockIdBase64 The Base64 physical lock id.
     */
    Promise<?> processPassThroughRecords(String userId, String lockIdBase64, List<PassThroughRecord> records);
}
