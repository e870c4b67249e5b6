package net.dalsalix.mc.manager;

import android.net.Uri;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.NotificationManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.rest.AbstractRestHandler;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonBodyHandler;
import net.dalsalix.mc.rest.RestHandlerImpl;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;

/**
 * Polls the notifications of each logged-in user's mobile: GET
 * {@link UriFactory#getGetNotificationsUri(String)} answers a JSON array of {@link Notification}.
 * A notification of type {@link #TYPE_KEY_CHANGED} makes the user's keys be fetched again (see
 * {@link KeyManagerImpl}); each handled notification is then removed with DELETE
 * {@link UriFactory#getDeleteNotificationUri(String, String, boolean)} (completed=true). Notifications
 * of other types are left on the backend.
 */
public class NotificationManagerImpl implements NotificationManager {

    private static final String TAG = NotificationManagerImpl.class.getSimpleName();

    /**
     * The keys of the mobile were issued, renewed or revoked.
     */
    public static final String TYPE_KEY_CHANGED = "KeyChanged";

    private static final Type NOTIFICATION_LIST = new TypeToken<List<Notification>>() {
    }.getType();

    /**
     * A notification as the backend lists it.
     */
    public static class Notification {
        private final String id;
        private final String type;

        public Notification(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    private final InternalUserManagerImpl userManager;
    private final KeyManagerImpl keyManager;
    private final UriFactory uriFactory;
    private final AsyncHttpRequestExecutor executor;
    private final AbstractRestHandler restHandler = new RestHandlerImpl(GsonBodyHandler.INSTANCE, GsonBodyHandler.INSTANCE);

    public NotificationManagerImpl(InternalUserManagerImpl userManager, KeyManagerImpl keyManager,
                                   UriFactory uriFactory, AsyncHttpRequestExecutor executor) {
        this.userManager = userManager;
        this.keyManager = keyManager;
        this.uriFactory = uriFactory;
        this.executor = executor;
    }

    @Override
    public Promise<Void> pollForNotificationsAsync(CancellationToken cancellationToken) {
        return Async.foreachAsync(userManager.getUsers(), user ->
                pollUserAsync(user, cancellationToken).asConst(LoopResult.Continue));
    }

    private Promise<Void> pollUserAsync(InternalUser user, CancellationToken cancellationToken) {
        AsyncHttpRequestExecutor userExecutor = userManager.applyAuthentication(executor, user.getId());

        return restHandler.<Void, List<Notification>>executeAsync(
                        userExecutor, "GET", uriFactory.getGetNotificationsUri(user.getMobileId()),
                        null, NOTIFICATION_LIST, cancellationToken)
                .continueAsyncOnUi(notifications -> {
                    List<Notification> handled = new ArrayList<>();
                    if (notifications != null) {
                        for (Notification notification : notifications) {
                            if (notification != null && TYPE_KEY_CHANGED.equals(notification.type)) {
                                handled.add(notification);
                            }
                        }
                    }
                    Log.d(TAG, "User " + user.getId() + ": " + handled.size() + " key notification(s).");

                    if (handled.isEmpty()) {
                        return Async.PromiseFromResult(null);
                    }

                    // The notifications are removed only after the keys were applied, so a failed
                    // refresh is retried with the next poll.
                    return keyManager.refreshKeysAsync(user, cancellationToken)
                            .continueAsyncOnUi(v -> Async.foreachAsync(handled, notification ->
                                    restHandler.<Void, Void>executeAsync(
                                                    userExecutor, "DELETE",
                                                    uriFactory.getDeleteNotificationUri(user.getMobileId(), Uri.encode(notification.id), true),
                                                    null, null, cancellationToken)
                                            .asConst(LoopResult.Continue)));
                });
    }
}
