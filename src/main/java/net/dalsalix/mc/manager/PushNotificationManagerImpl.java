package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.PushNotificationManager;
import com.zallevo.mobile.manager.PushNotificationTokenProvider;

import java.util.Map;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.rest.AbstractRestHandler;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonBodyHandler;
import net.dalsalix.mc.rest.RestHandlerImpl;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;

/**
 * A push message from the backend carries the id of the mobile it is for under
 * {@link #KEY_MOBILE_ID}; one for a logged-in user's mobile makes the notifications be polled.
 * The push token is kept on the backend per mobile: PUT {@link UriFactory#getUpdateMobileUri(String,
 * String)} with a {@link MobileUpdate} as JSON (no token = none).
 */
public class PushNotificationManagerImpl implements PushNotificationManager {

    private static final String TAG = PushNotificationManagerImpl.class.getSimpleName();

    public static final String KEY_MOBILE_ID = "mobileId";

    /**
     * The push registration of a mobile.
     */
    public static class MobileUpdate {
        private final String pushToken;

        public MobileUpdate(String pushToken) {
            this.pushToken = pushToken;
        }
    }

    private final InternalUserManagerImpl userManager;
    private final NotificationManager notificationManager;
    private final PushNotificationTokenProvider tokenProvider;
    private final UriFactory uriFactory;
    private final AsyncHttpRequestExecutor executor;
    private final AbstractRestHandler restHandler = new RestHandlerImpl(GsonBodyHandler.INSTANCE, GsonBodyHandler.INSTANCE);

    /**
     * @param tokenProvider Supplies the token when none is given; may be null.
     */
    public PushNotificationManagerImpl(InternalUserManagerImpl userManager, NotificationManager notificationManager,
                                       PushNotificationTokenProvider tokenProvider, UriFactory uriFactory,
                                       AsyncHttpRequestExecutor executor) {
        this.userManager = userManager;
        this.notificationManager = notificationManager;
        this.tokenProvider = tokenProvider;
        this.uriFactory = uriFactory;
        this.executor = executor;
    }

    @Override
    public Promise<Boolean> receivedPushNotificationAsync(Map<String, String> data) {
        String mobileId = data == null ? null : data.get(KEY_MOBILE_ID);
        for (InternalUser user : userManager.getUsers()) {
            if (mobileId != null && mobileId.equals(user.getMobileId())) {
                Log.i(TAG, "Push notification for mobile " + mobileId + "; polling notifications.");
                return notificationManager.pollForNotificationsAsync(CancellationTokens.None).asConst(true);
            }
        }
        return Async.PromiseFromResult(false);
    }

    /**
     * Sends the token for every logged-in user's mobile. Without a token, the token provider's is
     * used when there is one.
     */
    @Override
    public Promise<Void> updateRegistrationTokenAsync(String pushNotificationRegistrationToken) {
        Promise<String> token = pushNotificationRegistrationToken == null && tokenProvider != null
                ? Async.firstAsync(tokenProvider::registerForPushNotificationsAsync)
                : Async.PromiseFromResult(pushNotificationRegistrationToken);

        return token.continueAsyncOnUi(pushToken -> Async.foreachAsync(userManager.getUsers(), user ->
                restHandler.<MobileUpdate, Void>executeAsync(
                                userManager.applyAuthentication(executor, user.getId()), "PUT",
                                uriFactory.getUpdateMobileUri(user.getId(), user.getMobileId()),
                                new MobileUpdate(pushToken), null, CancellationTokens.None)
                        .asConst(LoopResult.Continue)));
    }
}
