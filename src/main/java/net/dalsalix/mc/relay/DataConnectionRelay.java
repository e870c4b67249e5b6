package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Lets the backend drive a lock data connection over a WebSocket; resolves with the backend's
 * result string.
 */
public interface DataConnectionRelay {

    int getProtocolVersion();

    Promise<String> relayAsync(HttpRequestInterceptor httpRequestInterceptor,
                               AsyncClientServerDataConnection dataConnection,
                               String url,
                               Integer requestTimeoutMs,
                               Action1<Float, RuntimeException> onProgress,
                               CancellationToken cancellationToken);
}
