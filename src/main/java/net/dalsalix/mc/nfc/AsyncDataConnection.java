package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * An asynchronous byte connection where sending and receiving are separate steps.
 */
public interface AsyncDataConnection
{
    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken);

    Promise<byte[]> receiveAsync(CancellationToken cancellationToken);

    Promise<Void> closeAsync();
}
