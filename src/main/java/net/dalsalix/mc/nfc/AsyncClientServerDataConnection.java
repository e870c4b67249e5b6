package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * An asynchronous request/response connection: each transceive sends a request and yields its
 * reply.
 */
public interface AsyncClientServerDataConnection
{
    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<byte[]> transceiveAsync(byte[] data, CancellationToken cancellationToken);

    Promise<Void> closeAsync();
}
