package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.CardManager;
import com.zallevo.mobile.model.TkErrorDescriptor;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.relay.DataConnectionRelay;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * Synchronizes and binds NFC cards. The phone only relays: the backend drives the card through
 * the {@link DataConnectionRelay} WebSocket with command APDUs, reading and
 * writing the card's master file (the crypt artifacts per lock, layout: MasterFileCodec), and
 * ends with its result. The relay's protocol version is the card handler version in the URI; the
 * user's access token authenticates the WebSocket request.
 */
public class CardManagerImpl implements CardManager {

    private static final String TAG = CardManagerImpl.class.getSimpleName();

    private final HttpAuthenticationProvider authenticationProvider;
    private final UriFactory uriFactory;
    private final DataConnectionRelay dataConnectionRelay;

    public CardManagerImpl(HttpAuthenticationProvider authenticationProvider, UriFactory uriFactory,
                           DataConnectionRelay dataConnectionRelay) {
        this.authenticationProvider = authenticationProvider;
        this.uriFactory = uriFactory;
        this.dataConnectionRelay = dataConnectionRelay;
    }

    @Override
    public Promise<Void> syncCardAsync(String userId, byte[] uid, IsoDepConnection isoDepConnection,
                                       Action1<Float, RuntimeException> progress, CancellationToken cancellationToken) {
        return relayAsync(userId, isoDepConnection,
                () -> uriFactory.getSynchronizeCardUri(uid, dataConnectionRelay.getProtocolVersion()),
                progress, cancellationToken);
    }

    @Override
    public Promise<Void> takeCardOwnershipAsync(String userId, String ownerId, byte[] uid, IsoDepConnection isoDepConnection,
                                                Action1<Float, RuntimeException> progress, CancellationToken cancellationToken) {
        return relayAsync(userId, isoDepConnection,
                () -> uriFactory.getBindCardUri(ownerId, uid, dataConnectionRelay.getProtocolVersion()),
                progress, cancellationToken);
    }

    /**
     * Like the lock relays of the facade, a null result or "ok" in any letter case is success;
     * any other result fails with the Generic error.
     */
    private Promise<Void> relayAsync(String userId, IsoDepConnection isoDepConnection,
                                     Func<String, RuntimeException> url,
                                     Action1<Float, RuntimeException> progress, CancellationToken cancellationToken) {
        return Async.firstAsync(() -> dataConnectionRelay.relayAsync(
                authenticationProvider.getAuthenticationInterceptor(userId),
                ConnectionUtils.asAsyncClientServerDataConnection(ConnectionUtils.applyLogging(isoDepConnection)),
                url.invoke(),
                null,
                progress,
                cancellationToken)
        ).continueOnUi(result -> {
            if (result != null && !result.equalsIgnoreCase("ok")) {
                Log.w(TAG, "Card relay ended with result '" + result + "'.");
                throw new TkException(new TkErrorDescriptor(ValidityError.Generic.toString(), result, null));
            }
            return null;
        });
    }
}
