/*
 * Builds layered lock connections on top of an NDEF tag connection. asLockDataConnection wraps
 * each payload into an NDEF message and unwraps the reply, and ConnectionUtils makes the result
 * asynchronous. applyTlcpKeepAlive adds a decorator that serialises exchanges through an
 * AsyncMutex and, after the first exchange, runs a loop that sends an empty TLCP message whenever
 * the link has been idle for the keep-alive interval. getTlcpMessageConnection exposes this stack
 * as a TlcpMessageConnection, and getTlcpConnection starts a TlcpConnection from the hello message
 * cached on the tag.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.io.IOException;
import java.util.Collections;

import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.nfc.NfcLogger;
import net.dalsalix.mc.nfc.TapkeyNdefUtils;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.NdefConnection;

public class LockConnectionUtils
{
	private static final String TAG = LockConnectionUtils.class.getSimpleName();

	/**
	 * Once this long has passed since the last caller-initiated exchange, keep-alives stop being
	 * sent.
	 */
	private static final int TLCP_INACTIVITY_TIMEOUT_MS = 30000;
	private static final int TLCP_KEEP_ALIVE_INTERVAL_MS = 1000;

	/**
	 * Serialised once in the static block; if the ProtocolException is wrapped in
	 * RuntimeException, class initialisation fails.
	 */
	private static final byte[] TLCP_EMPTY_MESSAGE_BYTES;

	private LockConnectionUtils()
	{
	}

	static
	{
		try
		{
			TLCP_EMPTY_MESSAGE_BYTES = CodecUtils.SerializeMessage( new TapkeyMessage( Collections.EMPTY_LIST ) );
		}
		catch ( ProtocolException e )
		{
			throw new RuntimeException( e );
		}
	}


	public static AsyncDataConnection applyTlcpKeepAlive( final AsyncDataConnection connection )
	{
		return applyTlcpKeepAlive( connection, TLCP_INACTIVITY_TIMEOUT_MS );
	}

	/**
	 * Converts to the client-server form, decorates it, then converts back.
	 */
	public static AsyncDataConnection applyTlcpKeepAlive( final AsyncDataConnection connection, final int timeoutMs )
	{
		return ConnectionUtils.asAsyncDataConnection( applyTlcpKeepAlive( ConnectionUtils.asAsyncClientServerDataConnection( connection ), timeoutMs ) );
	}

	public static AsyncClientServerDataConnection applyTlcpKeepAlive( final AsyncClientServerDataConnection connection, final int timeoutMs )
	{
		return new AsyncClientServerDataConnection()
		{
			// Null means not connected. Each connect creates a fresh mutex, and transceive
			// compares the mutex it captured with the current one to detect a close or reconnect
			// that happened while it waited.
			private AsyncMutex mutex;

			// Recreated on each successful connect and nulled once close finishes; its token
			// cancels the keep-alive loop.
			private CancellationTokenSource cancelKeepAlive = new CancellationTokenSource();
			private Promise<Void> keepAliveTask;
			// lastInteraction counts every exchange, including keep-alives, while
			// lastRegularInteraction counts only transceive calls from the caller.
			private long lastInteraction;
			private long lastRegularInteraction;

			private Promise<Void> runKeepAlive( final int intervalMs, final CancellationToken cancellationToken )
			{
				// Each iteration sleeps until the interval has passed since lastInteraction and
				// takes the mutex. It then rechecks both timestamps, because a transceive may have
				// run during the wait, and either sends or skips. The iteration always continues;
				// the loop ends only on an exception, including cancellation, which is handled by
				// catchOnUi.
				return Async.loopAsync(
						() -> Async.firstAsync( () -> {
									final long timeLeft = lastInteraction + intervalMs - System.currentTimeMillis();
									if ( timeLeft > 0 )
									{
										return Async.delayAsync( timeLeft, cancellationToken );
									}
									return Async.first();
								}
						).continueAsyncOnUi( tmp -> mutex.enterAsync( cancellationToken ).continueAsyncOnUi( resource ->
								Async.firstAsync( () -> {
									final long now = System.currentTimeMillis();

									// If the last *regular* interaction is more than timeoutMs ago,
									// no keep alive is sent.
									final long timeoutLeft = lastRegularInteraction + timeoutMs - now;
									// With timeoutMs 30000 and a last regular exchange at t=0, a
									// check at t=31000 sends nothing. Setting lastInteraction to
									// now makes the next iteration wait a full interval instead of
									// spinning with no delay.
									if ( timeoutLeft <= 0 )
									{
										lastInteraction = now;
										return Async.first();
									}

									final long intervalLeft = lastInteraction + intervalMs - now;
									if ( intervalLeft > 0 )
									{
										// We're not quite there yet to send a keep alive message to the lock.
										return Async.first();
									}

									return sendKeepAliveAsync( cancellationToken );
								} ).finallyOnUi( () -> resource.release() )
							) ).asConst( LoopResult.Continue )
				).catchOnUi( ex -> {
					// Cancellation from closeAsync ends the loop silently; other errors are logged
					// and also end it, and both resolve the promise with null.
					if ( cancellationToken.isCancellationRequested() )
						return null;

					// Ignore all exceptions.
					Log.w( TAG, "Exception during TLCP keep alive. Stopping keep alive.", ex );
					return null;
				} );
			}

			private Promise<Void> sendKeepAliveAsync( final CancellationToken cancellationToken )
			{
				Log.i( TAG, "Sending TLCP keep alive." );
				return Async.firstAsync( () -> connection.transceiveAsync( TLCP_EMPTY_MESSAGE_BYTES, cancellationToken ) )
						.continueOnUi( tmp -> {
							// Updated only after a successful send; a failure goes to the loop's
							// catch.
							lastInteraction = System.currentTimeMillis();
							return null;
						} );
			}

			@Override
			public Promise<Void> closeAsync()
			{
				// Closing when not connected completes at once.
				if ( mutex == null )
					return Async.first();

				// Clearing the mutex first makes transceive calls that are still waiting fail with
				// "connection closed" once they get the mutex.
				mutex = null;

				CancellationTokenSource _cts = cancelKeepAlive;
				if ( _cts != null )
				{
					_cts.requestCancellation();
				}

				// State is reset only after both the underlying close and the keep-alive loop have
				// finished.
				return Async.whenAll( connection.closeAsync(), keepAliveTask != null ? keepAliveTask : Async.first() ).asVoid()
						.finallyOnUi( () -> {
							cancelKeepAlive = null;
							keepAliveTask = null;
							lastInteraction = 0;
							lastRegularInteraction = 0;
						} );
			}

			@Override
			public Promise<Void> connectAsync( final CancellationToken cancellationToken )
			{
				if ( mutex != null )
					return Async.PromiseFromException( new IOException( "already connected" ) );

				// Set before connecting so that a concurrent connect is rejected; it is reset on
				// failure so that connect can be retried.
				mutex = new AsyncMutex();
				return Async.firstAsync( () -> connection.connectAsync( cancellationToken ) )
						.catchOnUi( ex -> {
							mutex = null;
							throw ex;
						} )
						.continueOnUi( v -> {
							// Both keep-alive windows count from the moment of connection.
							lastInteraction = lastRegularInteraction = System.currentTimeMillis();
							cancelKeepAlive = new CancellationTokenSource();
							return v;
						} );
			}

			@Override
			public Promise<byte[]> transceiveAsync( final byte[] data, final CancellationToken cancellationToken )
			{
				final AsyncMutex _mutex = mutex;
				if ( _mutex == null )
					return Async.PromiseFromException( new IllegalStateException( "not connected" ) );

				return Async.firstAsync( () -> _mutex.enterAsync( cancellationToken ) )
						.continueAsyncOnUi( resource -> Async.first( () -> {
							cancellationToken.throwIfCancellationRequested();
							if ( _mutex != mutex )
								throw new IOException( "connection closed" );
						} ).continueAsyncOnUi( tmp -> connection.transceiveAsync( data, cancellationToken ) )
								.finallyOnUi( () -> {
									// Timestamps are updated even when the exchange fails, and
									// before the mutex is released.
									lastRegularInteraction = lastInteraction = System.currentTimeMillis();
									resource.release();
								} ) )
						.continueOnUi( result -> {
							// The loop starts lazily after the first successful exchange, and only
							// if no close or reconnect happened in between; a non-null
							// keepAliveTask prevents a second loop.
							if ( keepAliveTask == null && _mutex == mutex && cancelKeepAlive != null )
							{
								keepAliveTask = runKeepAlive( TLCP_KEEP_ALIVE_INTERVAL_MS, cancelKeepAlive.getToken() );
							}
							return result;
						} );
			}
		};
	}

	private static DataConnection asLockDataConnection( final NdefConnection ndef )
	{
		return new DataConnection()
		{
			@Override
			public void close() throws IOException
			{
				ndef.close();
			}

			@Override
			public void connect() throws IOException
			{
				ndef.connect();
			}

			@Override
			public byte[] transceive( final byte[] data ) throws IOException
			{
				// A null payload goes through as a null NDEF write.
				final byte[] request;
				if ( data == null )
				{
					request = null;
				}
				else
				{
					request = TapkeyNdefUtils.wrapMessageIntoNdef( data );
				}

				ndef.writeNdefMessage( request );
				// The reply is read back from the tag after the write; a null reply is returned as
				// null, and an unwrap failure becomes an IOException.
				final byte[] response = ndef.getNdefMessage();
				if ( response == null )
					return null;

				try
				{
					return TapkeyNdefUtils.unwrapMessageFromNdef( response );
				}
				catch ( final ProtocolException e )
				{
					throw new IOException( e );
				}
			}
		};
	}

	public static TlcpMessageConnection getTlcpMessageConnection( final NdefConnection ndef )
	{
		// Logging wraps the raw NDEF connection below the NDEF adaptation and the keep-alive
		// layer, which uses the default 30000 ms timeout.
		final NdefConnection conn = NfcLogger.applyLogging( ndef );
		final AsyncDataConnection asyncDataConnection =
				LockConnectionUtils.applyTlcpKeepAlive( ConnectionUtils.asAsyncDataConnection( asLockDataConnection( conn ) ) );

		// Note, we do not consider cached NDEF messages!
		return new TlcpMessageConnection()
		{
			@Override
			public Promise<Void> closeAsync()
			{
				return asyncDataConnection.closeAsync();
			}

			@Override
			public Promise<Void> connectAsync( final CancellationToken cancellationToken )
			{
				return asyncDataConnection.connectAsync( cancellationToken );
			}

			@Override
			public int getMaxSize()
			{
				// Subtracts the NDEF wrapping overhead and clamps the result at 0.
				return Math.max( 0, ndef.getMaxSize() - TapkeyNdefUtils.NdefMessageSizeOverhead );
			}

			@Override
			public Promise<byte[]> receiveAsync( final CancellationToken cancellationToken )
			{
				return asyncDataConnection.receiveAsync( cancellationToken );
			}

			@Override
			public Promise<Void> transmitAsync( final byte[] data, final CancellationToken cancellationToken )
			{
				return asyncDataConnection.transmitAsync( data, cancellationToken );
			}
		};
	}

	public static TlcpConnection getTlcpConnection( final ServerClock serverClock,
													final NdefConnection ndef,
													final TransportChannel transportChannel
	) throws ProtocolException
	{
		// The lock's hello comes from the NDEF message already cached on the tag, which is read
		// before the new connection is created and then passed to processHelloMessage.
		final byte[] lockMessage = TapkeyNdefUtils.unwrapMessageFromNdef( ndef.getCachedNdefMessage() );
		final TlcpMessageConnection connection = LockConnectionUtils.getTlcpMessageConnection( ndef );
		final TlcpConnection tlcpConnection = new TlcpConnection( serverClock, connection, transportChannel );
		tlcpConnection.processHelloMessage( lockMessage );
		return tlcpConnection;
	}
}
