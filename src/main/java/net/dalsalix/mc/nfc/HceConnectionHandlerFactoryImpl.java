package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.nfc.HceConnectionHandlerFactory;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.time.ServerClock;

/**
 * Builds a card emulation handler per call; each session's hello is timed by the server clock.
 */
public class HceConnectionHandlerFactoryImpl implements HceConnectionHandlerFactory
{
    private final ServerClock serverClock;

    public HceConnectionHandlerFactoryImpl(ServerClock serverClock)
    {
        this.serverClock = serverClock;
    }

    @Override
    public TapkeyHceConnectionHandler create(Func1<TlcpConnection, Promise<Void>, ? extends Exception> handler)
    {
        return new TapkeyHceConnectionHandler(serverClock, handler);
    }
}
