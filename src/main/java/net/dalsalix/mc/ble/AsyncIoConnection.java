package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * Unreliable frame pipe: each transmitted frame is one write to the peer, each received one a
 * single notification. {@link TkBleTransport} adds reliability on top.
 */
public interface AsyncIoConnection {

    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<Void> closeAsync();

    Promise<Void> transmitAsync(byte[] frame, CancellationToken cancellationToken);

    int getMaxFrameSize();

    Observable<Void> getOnConnectionLost();

    Observable<byte[]> getOnDataReceived();
}
