package com.zallevo.mobile.nfc;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.nfc.TapkeyHceConnectionHandler;

/**
 * Creates host card emulation handlers: the phone acts as the tag, and the given function runs on the TLCP
 * connection that the reader opens.
 */
public interface HceConnectionHandlerFactory {

    TapkeyHceConnectionHandler create(Func1<TlcpConnection, Promise<Void>, ? extends Exception> handler);
}
