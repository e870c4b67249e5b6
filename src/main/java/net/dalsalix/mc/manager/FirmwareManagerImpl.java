/*
 * Chains two authenticated GET requests into one promise. The first answer is stored in a
 * FirmwarePackage that both continuations share; the second request starts only after that; the
 * last step copies the DTO's fields into a content object bound to that package. If either request
 * fails, or the authenticating executor finds no logged-in user, the returned promise is rejected
 * and the later steps are skipped.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.model.FirmwarePackage;

import net.dalsalix.mc.rest.AbstractRestHandler;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonBodyHandler;
import net.dalsalix.mc.rest.RestHandlerImpl;
import net.dalsalix.mc.rest.UriFactory;

/**
 * Downloads a firmware package in two requests, with the user's access token: GET
 * {@link UriFactory#getFirmwareInfoUri(String)} answers the {@link FirmwarePackage.FirmwareInfo}
 * as JSON, GET {@link UriFactory#getDownloadFirmwareUri(String, String)} the content for the lock
 * as JSON in the form of {@link FirmwarePackage.FirmwareContent} (fields firmwareInfoId,
 * chunkSize, fileDescriptor and firmwareData; byte arrays as Base64).
 */
public class FirmwareManagerImpl implements FirmwareManager {

    /**
     * Reads the content; FirmwarePackage.FirmwareContent is an inner class Gson cannot create.
     */
    private static class FirmwareContentDto {
        /**
         * Filled by Gson reflection from the JSON body. A firmwareInfoId field in the body is not
         * read; the requested id is used instead.
         */
        private int chunkSize;
        private byte[] fileDescriptor;
        private byte[] firmwareData;
    }

    private final InternalUserManagerImpl userManager;
    private final UriFactory uriFactory;
    private final AsyncHttpRequestExecutor executor;
    /**
     * The same Gson handler writes request bodies and parses responses; both requests here send no
     * body (Void).
     */
    private final AbstractRestHandler restHandler = new RestHandlerImpl(GsonBodyHandler.INSTANCE, GsonBodyHandler.INSTANCE);

    public FirmwareManagerImpl(InternalUserManagerImpl userManager, UriFactory uriFactory,
                               AsyncHttpRequestExecutor executor) {
        this.userManager = userManager;
        this.uriFactory = uriFactory;
        this.executor = executor;
    }

    @Override
    public Promise<FirmwarePackage> downloadFirmwareContentAsync(
            String userId,
            String physicalLockId,
            String firmwareInfoId,
            CancellationToken cancellationToken) {

        // Wrapping once gives both requests the same token handling, so each of them may refresh
        // the token after a 401.
        AsyncHttpRequestExecutor userExecutor = userManager.applyAuthentication(executor, userId);
        // Created before the chain so that the info from the first response is still reachable
        // when the content arrives.
        FirmwarePackage firmwarePackage = new FirmwarePackage();

        return restHandler.<Void, FirmwarePackage.FirmwareInfo>executeAsync(
                        userExecutor, "GET", uriFactory.getFirmwareInfoUri(firmwareInfoId),
                        null, FirmwarePackage.FirmwareInfo.class, cancellationToken)
                .continueAsyncOnUi(info -> {
                    firmwarePackage.setInfo(info);
                    return restHandler.<Void, FirmwareContentDto>executeAsync(
                            userExecutor, "GET", uriFactory.getDownloadFirmwareUri(physicalLockId, firmwareInfoId),
                            null, FirmwareContentDto.class, cancellationToken);
                })
                .continueOnUi(dto -> {
                    // A body that parsed to null, or that lacks the firmware bytes, rejects the
                    // promise instead of yielding a half-filled package. fileDescriptor is copied
                    // as it is, including null.
                    if (firmwarePackage.getInfo() == null || dto == null || dto.firmwareData == null) {
                        throw new IllegalStateException("The backend sent no firmware " + firmwareInfoId + ".");
                    }
                    // FirmwareContent is an inner class, so it needs this package as its outer
                    // instance.
                    FirmwarePackage.FirmwareContent content = firmwarePackage.new FirmwareContent();
                    content.setFirmwareInfoId(firmwareInfoId);
                    content.setChunkSize(dto.chunkSize);
                    content.setFileDescriptor(dto.fileDescriptor);
                    content.setFirmwareData(dto.firmwareData);
                    firmwarePackage.setContent(content);
                    return firmwarePackage;
                });
    }
}
