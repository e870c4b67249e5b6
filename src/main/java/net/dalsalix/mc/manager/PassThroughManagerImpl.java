/*
 * Uploads the records a lock produced during an exchange to the backend. For a non-empty list,
 * processPassThroughRecords serializes each record to bytes, picks whose access token to use, and
 * sends all of them in one request under the lock id; the returned promise completes when that
 * request does. The three injected collaborators are only read, so one instance can serve any
 * number of uploads.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.rest.AbstractRestHandler;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonBodyHandler;
import net.dalsalix.mc.rest.RestHandlerImpl;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Log;

/**
 * Uploads pass-through records: POST {@link UriFactory#getPassThroughUri()} with a
 * {@link PassThroughRequest} as JSON; the answer is not read. Records without a user go with the
 * first logged-in user's access token.
 */
public class PassThroughManagerImpl implements PassThroughManager {

    private static final String TAG = PassThroughManagerImpl.class.getSimpleName();

    /**
     * The records of one lock, each serialized as a TLCP record (type byte, length, payload).
     */
    public static class PassThroughRequest {
        private final String physicalLockId;
        private final List<byte[]> records;

        public PassThroughRequest(String physicalLockId, List<byte[]> records) {
            this.physicalLockId = physicalLockId;
            this.records = records;
        }
    }

    private final InternalUserManagerImpl userManager;
    private final UriFactory uriFactory;
    private final AsyncHttpRequestExecutor executor;
    private final AbstractRestHandler restHandler = new RestHandlerImpl(GsonBodyHandler.INSTANCE, GsonBodyHandler.INSTANCE);

    public PassThroughManagerImpl(InternalUserManagerImpl userManager, UriFactory uriFactory,
                                  AsyncHttpRequestExecutor executor) {
        this.userManager = userManager;
        this.uriFactory = uriFactory;
        this.executor = executor;
    }

    @Override
    public Promise<Void> processPassThroughRecords(String userId, String lockIdBase64, List<PassThroughRecord> records) {
        // Nothing is sent for a null or empty list; the promise resolves at once with null.
        if (records == null || records.isEmpty()) {
            return Async.PromiseFromResult(null);
        }

        return Async.firstAsync(() -> {
            List<byte[]> serialized = new ArrayList<>(records.size());
            for (PassThroughRecord record : records) {
                // Each record is rewrapped with its own type and payload so that CodecUtils can
                // write it in the TLCP record form that the request carries.
                serialized.add(CodecUtils.SerializeRecord(new TapkeyRecord(record.getRecordType(), record.getPayload())));
            }

            // The caller's user id wins; without one, the first user in userManager.getUsers() is
            // used, for example the only user when just one is logged in.
            String senderId = userId;
            if (senderId == null) {
                List<InternalUser> users = userManager.getUsers();
                // With no user given and nobody logged in, senderId stays null and is handed to
                // applyAuthentication as it is.
                senderId = users.isEmpty() ? null : users.get(0).getId();
            }

            Log.i(TAG, "Uploading " + serialized.size() + " pass-through record(s) of lock " + lockIdBase64 + ".");
            // CancellationTokens.None means the caller can't cancel the upload, and the null
            // response type leaves the answer unread.
            return restHandler.<PassThroughRequest, Void>executeAsync(
                    userManager.applyAuthentication(executor, senderId), "POST", uriFactory.getPassThroughUri(),
                    new PassThroughRequest(lockIdBase64, serialized), null, CancellationTokens.None);
        });
    }
}
