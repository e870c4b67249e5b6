package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.FirmwarePackage;

/**
 * Downloads firmware packages from the backend.
 */
public interface FirmwareManager {

    /**
     * Downloads the firmware info and the firmware package prepared for the given lock.
     *
     * @param userId The user on whose behalf the backend is asked.
     * @param physicalLockId The Base64 physical lock id the package is prepared for.
     * @param firmwareInfoId The id of the firmware.
     * @return The firmware package with info and content.
     */
    Promise<FirmwarePackage> downloadFirmwareContentAsync(
            String userId,
            String physicalLockId,
            String firmwareInfoId,
            CancellationToken cancellationToken);
}
