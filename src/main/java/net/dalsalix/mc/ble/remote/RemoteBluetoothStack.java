/*
 * Implements the Bluetooth stack contract by relaying GAP and GATT frames as JSON over a web
 * socket to a remote gateway instead of driving a local radio. connect starts a loop that opens
 * the socket and passes each received text message through dispatchReceivedFrame into
 * frameReceivedSubject. When the socket ends, the loop cancels every open device connection, waits
 * one second and reconnects, until the caller's token is cancelled. Device connections from
 * getBluetoothDevice and scanners from buildBleScanner observe that subject, and device
 * connections filter frames by receiver, sender and connection handle. Outgoing commands are
 * serialized with the shared Gson instance and sent on whatever webSocketConnection the loop holds
 * at transmit time.
 */
package net.dalsalix.mc.ble.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallevo.mobile.ble.ScanFilter;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.ble.BleLoggingUtils;
import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.BluetoothStack;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.GenericBluetoothDevice;
import net.dalsalix.mc.ble.GenericBluetoothGattCharacteristic;
import net.dalsalix.mc.ble.GenericBluetoothGattService;
import net.dalsalix.mc.ble.GenericScanResultImpl;
import net.dalsalix.mc.ble.GenericSyncAsyncBluetoothDeviceAdapter;
import net.dalsalix.mc.ble.remote.model.GapCConnectRequest;
import net.dalsalix.mc.ble.remote.model.GapCDisconnectRequest;
import net.dalsalix.mc.ble.remote.model.GapCFrame;
import net.dalsalix.mc.ble.remote.model.GapCGattFrame;
import net.dalsalix.mc.ble.remote.model.GapFrame;
import net.dalsalix.mc.ble.remote.model.GapPAdvertisingFrame;
import net.dalsalix.mc.ble.remote.model.GapPConnectResponse;
import net.dalsalix.mc.ble.remote.model.GapPDisconnectResponse;
import net.dalsalix.mc.ble.remote.model.GapPFrame;
import net.dalsalix.mc.ble.remote.model.GapPGattFrame;
import net.dalsalix.mc.ble.remote.model.GattCharacteristicDsr;
import net.dalsalix.mc.ble.remote.model.GattCmdDiscoverServices;
import net.dalsalix.mc.ble.remote.model.GattCmdRequestMtuChange;
import net.dalsalix.mc.ble.remote.model.GattCmdWriteCharacteristic;
import net.dalsalix.mc.ble.remote.model.GattEvtCharacteristicValueChanged;
import net.dalsalix.mc.ble.remote.model.GattEvtDiscoveredServices;
import net.dalsalix.mc.ble.remote.model.GattEvtMtuChanged;
import net.dalsalix.mc.ble.remote.model.GattFrame;
import net.dalsalix.mc.ble.remote.model.GattServiceDsr;
import net.dalsalix.mc.ble.remote.model.gson.RemoteBluetoothStackTypeAdapters;
import net.dalsalix.mc.relay.AsyncWebSocketConnection;
import net.dalsalix.mc.relay.AsyncWebSocketFactory;
import net.dalsalix.mc.relay.AsyncWebSocketFactoryAdapter;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.relay.WebSocketUtils;
import net.dalsalix.mc.rest.ByteArrayToBase64TypeAdapter;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriBuilder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 *  A Bluetooth stack which connects via web socket to a remote Bluetooth stack, which serves as the real Bluetooth
 *  gateway.
 */
public class RemoteBluetoothStack implements BluetoothStack
{
    private static String TAG = RemoteBluetoothStack.class.getSimpleName();
    /**
     * Static, so setDEBUG affects every instance; when set, raw JSON frames are logged and new
     * sockets and devices are wrapped with logging adapters.
     */
    private static boolean DEBUG = false;
    /**
     * Byte arrays travel as Base64 strings, and frames are written and parsed through the base
     * type GapFrame.class, relying on the two registered factories for the GAP and GATT frame
     * hierarchies.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
            .registerTypeAdapterFactory(RemoteBluetoothStackTypeAdapters.GapFrameTypeAdapterFactory)
            .registerTypeAdapterFactory(RemoteBluetoothStackTypeAdapters.GattFrameTypeAdapterFactory)
            .create();


    /**
     * Every parsed inbound GapPFrame is published here; device connections and scanners are its
     * only consumers.
     */
    private final ObserverSubject<GapPFrame> frameReceivedSubject = new ObserverSubject<>();
    private final String endpoint;
    private final String ownBluetoothAddress;
    private final AsyncWebSocketFactory webSocketFactory;
    /**
     * Assigned at the start of each loop iteration and set back to null at its end; sendGapCFrame
     * reads it only when the transmit actually runs.
     */
    private AsyncWebSocketConnection webSocketConnection;
    /**
     * True from connect until the main loop's promise settles; getBluetoothState maps it to
     * Enabled or Disabled.
     */
    private boolean connected = false;
    /**
     * At most one registered connection per remote address; connect throws while an entry for the
     * address exists.
     */
    private final Map<String, GenericBluetoothDevice.GenericBluetoothDeviceConnection> connectionsByAddress = new HashMap<>();
    /**
     * Keyed by the random connection handle; membership here is what isConnected tests, so a
     * handle removed from this map has its frames ignored and its commands refused.
     */
    private final Map<String, GenericBluetoothDevice.GenericBluetoothDeviceConnection> connectionsById = new HashMap<>();
    /**
     * Internal token sources per handle; cancelling one cancels the connection's own token and
     * disconnects it, which is how the main loop tears down all connections when the socket ends.
     */
    private final Map<String, CancellationTokenSource> cancellationTokensByConnectionId = new HashMap<>();
    private final ObserverSubject<BluetoothState> bluetoothStateObservable = new ObserverSubject<>();


    /**
     * Each call builds a new anonymous device with its own services and registration fields, but
     * all devices share the stack's maps, so a second device for the same address cannot connect
     * while the first one's connection is registered.
     */
    private GenericBluetoothDevice getSyncBluetoothDevice(String remoteBluetoothAddress)
    {
        return new GenericBluetoothDevice()
        {
            // Filled from GattEvtDiscoveredServices with lowercased service UUID keys, and reset
            // to null on each connect so getService yields null until discovery completes.
            private Map<String, GenericBluetoothGattService> services;
            // Subscription to frameReceivedSubject for the current connection; disconnect closes
            // it and a new connect replaces it.
            private ObserverRegistration registration;

            private boolean isConnected(String connectionHandle)
            {
                return connectionsById.containsKey(connectionHandle);
            }

            // Returns false without sending when the handle is not registered (the disconnect
            // request is sent after its handle is removed). Otherwise it
            // returns true at once, and sentCallback later gets TRUE or FALSE on the UI thread
            // depending on the transmit result.
            private boolean sendGapCFrame(GapCFrame frame, Action1<Boolean, RuntimeException> sentCallback, CancellationToken cancellationToken)
            {
                // disconnect removes the handle before sending its request, so disconnect requests
                // are exempt from the registration check that every other frame must pass.
                if (!(frame instanceof GapCDisconnectRequest) && !isConnected(frame.getConnectionHandle()))
                {
                    return false;
                }

                final String json = gson.toJson(frame, GapFrame.class);

                if (DEBUG)
                {
                    Log.d(TAG, "[out] " + json);
                }

                // Transmission is asynchronous, so the socket is read when the transmit runs
                // rather than when the command was issued, and the result reaches sentCallback
                // only later on the UI thread.
                Async.firstAsync(() -> webSocketConnection.transmitAsync(json, cancellationToken))
                        .continueOnUi(ignored ->
                        {
                            sentCallback.invoke(Boolean.TRUE);
                            return null;
                        })
                        .catchOnUi(e ->
                        {
                            Log.d(TAG, "Couldn't transmit command", e);
                            sentCallback.invoke(Boolean.FALSE);
                            return null;
                        })
                        .conclude();

                return true;
            }

            @Override
            public GenericBluetoothDeviceConnection connect(GenericBluetoothDeviceDelegate callback)
            {
                // A second connect for the same address without disconnecting first throws instead
                // of replacing the registered connection.
                if (connectionsByAddress.containsKey(remoteBluetoothAddress))
                {
                    throw new IllegalStateException();
                }

                //Generate connection ID
                final String connectionHandle = Long.toHexString(Double.doubleToLongBits(Math.random()));

                //Create cancellation token source for disconnecting connection explicitly
                CancellationTokenSource cts = new CancellationTokenSource();
                // Drops services discovered on any earlier connection of this device.
                services = null;

                //Basic connection implementation

                final GenericBluetoothDeviceConnection connection = new GenericBluetoothDeviceConnection()
                {
                    @Override
                    public void disconnect()
                    {
                        // Makes disconnect idempotent: once the handle has been removed, further
                        // calls do nothing and report no second Disconnected.
                        if (isConnected(connectionHandle))
                        {
                            // Removing the handle first means the frame observer ignores any late
                            // frames and later commands on this connection return false.
                            connectionsById.remove(connectionHandle);
                            cancellationTokensByConnectionId.remove(connectionHandle);

                            if (registration != null)
                            {
                                registration.close();
                                registration = null;
                            }

                            // Cancels the token shared by pending connect, MTU, discovery and
                            // write transmits of this connection.
                            cts.requestCancellation("disconnection requested by user");

                            // The entry is removed only when it still maps to this connection
                            // object.
                            if (connectionsByAddress.get(remoteBluetoothAddress) == this)
                            {
                                connectionsByAddress.remove(remoteBluetoothAddress);
                            }

                            // Uses its own one-second timeout token because cts was just
                            // cancelled; Disconnected is reported whether or not the request was
                            // transmitted.
                            boolean queueRes = sendGapCFrame(
                                    new GapCDisconnectRequest(ownBluetoothAddress, remoteBluetoothAddress, connectionHandle),
                                    success -> callback.onConnectionStateChanged(ConnectionState.Disconnected),
                                    CancellationTokens.fromTimeout(1000));
                            if (!queueRes)
                            {
                                //Disconnection request couldn't be sent over web socket. Directly fire disconnection callback.
                                callback.onConnectionStateChanged(ConnectionState.Disconnected);
                            }
                        }
                    }

                    @Override
                    public boolean requestMtu(int mtu)
                    {
                        // Returns only whether the command was queued; the new size arrives later
                        // as GattEvtMtuChanged, and a failed transmit tears the connection down.
                        return sendGapCFrame(
                                new GapCGattFrame(ownBluetoothAddress, remoteBluetoothAddress, connectionHandle, new GattCmdRequestMtuChange(mtu)),
                                success -> { if (!success) { disconnect(); } },
                                cts.getToken());
                    }

                    @Override
                    public boolean discoverServices()
                    {
                        // The answer arrives as GattEvtDiscoveredServices, which replaces services
                        // and then calls onServicesDiscovered.
                        return sendGapCFrame(
                                new GapCGattFrame(ownBluetoothAddress, remoteBluetoothAddress, connectionHandle, new GattCmdDiscoverServices()),
                                success -> { if (!success) { disconnect(); } },
                                cts.getToken());
                    }

                    @Override
                    public boolean enableCharacteristicNotification(GenericBluetoothGattCharacteristic characteristic)
                    {
                        // TODO Distinguish between enabling and disabling
                        callback.onEnableCharacteristicNotificationCompleted();
                        return true;
                    }

                    @Override
                    public boolean writeCharacteristic(GenericBluetoothGattCharacteristic characteristic)
                    {
                        // Sends the characteristic's UUID and current value; completion is
                        // reported as soon as the frame is transmitted, not on any answer from the
                        // remote side, and a failed transmit disconnects.
                        return sendGapCFrame(
                                new GapCGattFrame(ownBluetoothAddress, remoteBluetoothAddress, connectionHandle, new GattCmdWriteCharacteristic(characteristic.getUuid(), characteristic.getValue())),
                                success -> { if (success) { callback.onWriteCharacteristicCompleted(); } else disconnect(); },
                                cts.getToken());
                    }

                    @Override
                    public GenericBluetoothGattService getService(String uuid)
                    {
                        // The argument is lowercased to match the keys stored by
                        // translateServiceDsr, so "ABCD" and "abcd" return the same service.
                        return services == null ? null : services.get(uuid.toLowerCase());
                    }

                    @Override
                    public void requestConnectionPriority(GenericAsyncBluetoothDevice.ConnectionPriority priority)
                    {
                        //Not supported by the remote stack.
                    }
                };


                //Assign connection state filter for received frames
                if (registration != null)
                {
                    // Closes the subscription left by an earlier connection of this device before
                    // a new one is added.
                    registration.close();
                }

                // A frame is handled only when it is addressed to ownBluetoothAddress, sent by
                // this remote address, carries this handle, and the handle is still registered.
                registration = frameReceivedSubject.getObservable()
                        .addObserver(frame ->
                        {
                            if (frame == null) { return; }

                            if (!ownBluetoothAddress.equals(frame.getReceiver())) { return; }

                            if (!remoteBluetoothAddress.equals(frame.getSender())) { return; }

                            if (!connectionHandle.equals(frame.getConnectionHandle())) { return; }

                            if (!isConnected(connectionHandle)) { return; }

                            // Connected is reported only here, after the remote answers the
                            // connect request; a successful transmit alone reports Connecting.
                            if (frame instanceof GapPConnectResponse)
                            {
                                callback.onConnectionStateChanged(ConnectionState.Connected);
                            } else if (frame instanceof GapPDisconnectResponse)
                            {
                                callback.onConnectionStateChanged(ConnectionState.Disconnected);
                            } else if (frame instanceof GapPGattFrame)
                            {
                                GattFrame gattFrame = ((GapPGattFrame) frame).getGattFrame();

                                if (gattFrame instanceof GattEvtDiscoveredServices)
                                {
                                    GattServiceDsr[] serviceDsr = ((GattEvtDiscoveredServices) gattFrame).getServices();
                                    // Each discovery event replaces the whole map, so services
                                    // absent from the newest event disappear.
                                    services = translateServiceDsr(serviceDsr);
                                    callback.onServicesDiscovered();
                                } else if (gattFrame instanceof GattEvtMtuChanged)
                                {
                                    callback.onMtuSizeChanged(((GattEvtMtuChanged) gattFrame).getMtuSize());
                                } else if (gattFrame instanceof GattEvtCharacteristicValueChanged)
                                {
                                    GattEvtCharacteristicValueChanged evt = ((GattEvtCharacteristicValueChanged) gattFrame);
                                    // The event is wrapped as a read-only characteristic: only
                                    // getUuid and getValue work, and the other members throw
                                    // UnsupportedOperationException.
                                    callback.onCharacteristicChanged(new GenericBluetoothGattCharacteristic()
                                    {
                                        @Override
                                        public String getUuid()
                                        {
                                            return evt.getCharacteristicUuid();
                                        }

                                        @Override
                                        public void setValue(byte[] value)
                                        {
                                            throw new UnsupportedOperationException();
                                        }

                                        @Override
                                        public void setWriteType(boolean noResponse)
                                        {
                                            throw new UnsupportedOperationException();
                                        }

                                        @Override
                                        public int getProperties()
                                        {
                                            throw new UnsupportedOperationException();
                                        }

                                        @Override
                                        public byte[] getValue()
                                        {
                                            return evt.getValue();
                                        }
                                    });
                                }
                            }
                        });

                // Registered before sending so the isConnected check in sendGapCFrame passes and
                // the observer accepts the connect response.
                connectionsByAddress.put(remoteBluetoothAddress, connection);
                connectionsById.put(connectionHandle, connection);

                // Kept separate from cts so the main loop can cancel the connection from outside;
                // cancelling it cancels cts and then runs disconnect, which sends a disconnect
                // request and reports Disconnected.
                CancellationTokenSource internalTokens = new CancellationTokenSource();
                internalTokens.getToken().register(() ->
                {
                    cts.requestCancellation();
                    connection.disconnect();
                });
                cancellationTokensByConnectionId.put(connectionHandle, internalTokens);

                try
                {
                    // A successful transmit only reports Connecting. Connected is reported when a
                    // GapPConnectResponse for this handle arrives. A failed one disconnects, which
                    // reports Disconnected. The return value is ignored because the handle was
                    // registered just above.
                    sendGapCFrame(
                            new GapCConnectRequest(ownBluetoothAddress, remoteBluetoothAddress, connectionHandle),
                            success -> { if (success) { callback.onConnectionStateChanged(ConnectionState.Connecting); } else { connection.disconnect(); } },
                            cts.getToken());
                    return connection;
                } catch (Exception e)
                {
                    // Undoes every registration made above if sending throws synchronously, so the
                    // address can be connected again.
                    registration.close();
                    registration = null;
                    connectionsById.remove(connectionHandle);
                    cancellationTokensByConnectionId.remove(connectionHandle);
                    if (connectionsByAddress.get(remoteBluetoothAddress) == connection)
                    {
                        connectionsByAddress.remove(remoteBluetoothAddress);
                    }
                    throw e;
                }
            }
        };
    }

    /**
     * Parse failures are logged and leave parsedFrame null; null results and frames that are not
     * GapPFrame are dropped, so observers only ever receive GapPFrame instances.
     */
    private void dispatchReceivedFrame(String receivedFrame)
    {
        GapFrame parsedFrame = null;
        try
        {
            parsedFrame = gson.fromJson(receivedFrame, GapFrame.class);
        } catch (Exception e)
        {
            Log.i(TAG, "Couldn't parse bluetooth remote frame.", e);
        }

        if (!(parsedFrame instanceof GapPFrame))
        {
            return;
        }

        GapPFrame frame = (GapPFrame) parsedFrame;
        frameReceivedSubject.invoke(frame);
    }

    /**
     * A null array yields an empty map rather than null; each service closes over its own
     * characteristics map, keyed by service UUID in lowercase.
     */
    private static Map<String, GenericBluetoothGattService> translateServiceDsr(GattServiceDsr[] dsrs)
    {
        Map<String, GenericBluetoothGattService> services = new HashMap<>();

        if (dsrs != null)
        {
            for (GattServiceDsr serviceDsr : dsrs)
            {
                Map<String, GenericBluetoothGattCharacteristic> characteristics = translateCharacteristics(serviceDsr.getCharacteristics());
                GenericBluetoothGattService service = new GenericBluetoothGattService()
                {
                    @Override
                    public Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String uuid)
                    {
                        // characteristics is null when the service description had no
                        // characteristic array, so any lookup then gives a null result;
                        // characteristic keys are not lowercased, so the UUID must match exactly.
                        if (characteristics == null) { return Async.PromiseFromResult(null); }
                        return Async.PromiseFromResult(characteristics.get(uuid));
                    }

                    @Override
                    public Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] uuids)
                    {
                        // Ignores the requested UUIDs and returns every characteristic of the
                        // service, or null when there are none.
                        return Async.PromiseFromResult(characteristics);
                    }
                };
                services.put(serviceDsr.getUuid().toLowerCase(), service);
            }
        }
        return services;
    }

    private static Map<String, GenericBluetoothGattCharacteristic> translateCharacteristics(GattCharacteristicDsr[] dsrs)
    {
        // A null array passes through as null instead of an empty map, which
        // getCharacteristicAsync checks for.
        if (dsrs == null) { return null; }
        Map<String, GenericBluetoothGattCharacteristic> characteristics = new HashMap<>();
        for (GattCharacteristicDsr characteristicDsr : dsrs)
        {
            // Value is null because discovery carries only UUIDs and properties.
            characteristics.put(characteristicDsr.getUuid(), new RemoteGattCharacteristic(characteristicDsr.getUuid(), null, characteristicDsr.getProperties()));
        }
        return characteristics;
    }

    /**
     * Publishes the state derived from connected, so callers must update connected before calling
     * this.
     */
    private void onBluetoothStateChanged()
    {
        bluetoothStateObservable.invoke(getBluetoothState());
    }

    /**
     * Each iteration creates a socket for the endpoint, connects, receives until an error,
     * disconnects, cancels all device connections, clears webSocketConnection and either stops or
     * waits one second and starts over.
     */
    private Promise<Void> runMainLoopAsync(AsyncWebSocketFactory factory, Integer timeoutMillis, CancellationToken cancellationToken)
    {
        return Async.loopAsync(() ->
        {
            return Async.first(() ->
            {
                // A previous iteration must have cleared webSocketConnection in its final step
                // before a new socket may be created.
                if (webSocketConnection != null) { throw new IllegalStateException(); }

                // The own address is passed to the relay as the listenerBluetoothAddress query
                // parameter of the socket URI.
                String endpointWithListenerAddress = new UriBuilder(endpoint)
                        .appendQueryParameter("listenerBluetoothAddress", ownBluetoothAddress)
                        .toString();

                HttpRequest request = new HttpRequest.Builder()
                        .setUri(endpointWithListenerAddress)
                        .build();

                AsyncWebSocketConnection connection = factory.create(request, timeoutMillis);

                if (DEBUG)
                {
                    connection = WebSocketUtils.applyLogging(connection);
                }

                // Published before connecting, so device commands issued from now on use this
                // socket.
                webSocketConnection = connection;

                return connection;
            })
                    .continueAsyncOnUi(connection -> Async.firstAsync(() -> connection.connectAsync(cancellationToken))
                            .continueAsyncOnUi(ignored -> Async.loopAsync(() -> Async.firstAsync(() -> connection.receiveAsync(cancellationToken))
                                    .continueOnUi(message ->
                                    {
                                        if (DEBUG)
                                        {
                                            Log.d(TAG, "[in]  " + message);
                                        }

                                        // Null messages are skipped without ending the receive
                                        // loop.
                                        if (message != null)
                                        {
                                            dispatchReceivedFrame(message);
                                        }

                                        return null;
                                    })
                                    .asConst(LoopResult.Continue))
                                    .catchOnUi(e ->
                                    {
                                        // The receive loop always continues, so it ends only with
                                        // an error such as a failed receive or cancellation; that
                                        // error is logged here and disconnection is then
                                        // attempted.
                                        Log.e(TAG, "Error during ble remote processing.", e);
                                        return null;
                                    })
                                    .continueAsyncOnUi(processingResult -> connection.disconnectAsync())
                                    .catchOnUi(e ->
                                    {
                                        Log.e(TAG, "Error during remote ble disconnection.", e);
                                        return null;
                                    }))
                            .catchOnUi(e ->
                            {
                                Log.e(TAG, "Error during ble remote connection.", e);
                                return null;
                            })
                    )
                    .finallyOnUi(() ->
                    {
                        // Iterates over a copy because each cancellation runs disconnect, which
                        // removes entries from this same map.
                        for (CancellationTokenSource tokens : new ArrayList<>(cancellationTokensByConnectionId.values()))
                        {
                            tokens.requestCancellation("remote bluetooth stack stopped");
                        }
                    }).continueAsyncOnUi(ignored ->
                    {
                        // Stops only when the caller's token is cancelled; errors from the
                        // one-second delay are swallowed and the loop continues.
                        if (cancellationToken.isCancellationRequested()) { return Async.PromiseFromResult(LoopResult.Break); }
                        return Async.delayAsync(1000, cancellationToken).catchOnUi(e -> null).asConst(LoopResult.Continue);
                    })
                    .finallyOnUi(() -> webSocketConnection = null);
        });
    }

    /**
     * Every GapPAdvertisingFrame becomes a scan result with the sender as device address, reported
     * as AllMatches; closing the returned registration stops the scan.
     */
    private ObserverRegistration scan(BleScanner.ScanResultCallback callback)
    {
        return frameReceivedSubject.getObservable()
                .addObserver(frame ->
                {
                    if (frame instanceof GapPAdvertisingFrame)
                    {
                        GapPAdvertisingFrame advertisingFrame = (GapPAdvertisingFrame) frame;
                        if (advertisingFrame == null) { return; }

                        GenericScanResultImpl scanResult = new GenericScanResultImpl(advertisingFrame.getSender(), advertisingFrame.getRssi(), advertisingFrame.getAdvertisingData());
                        callback.onScanResult(scanResult, BleScanner.CallbackType.AllMatches);
                    }
                });
    }

    /**
     * Static setter, so the flag changes logging for every instance.
     */
    public static void setDEBUG(boolean enabled)
    {
        DEBUG = enabled;
    }


    /**
     * A new RemoteBluetoothStack instance.
     *
     * @param endpoint             Endpoint of the remote bluetooth relay web socket.
     * @param webSocketFactory     Factory which creates web socket connections for the specified endpoint.
     * @param ownBluetoothAddress  Bluetooth address of local bluetooth stack. Incoming frames addressed to it are handled by this stack.
     */
    public RemoteBluetoothStack(String endpoint, WebSocketFactory webSocketFactory, String ownBluetoothAddress)
    {
        // Adapts the synchronous factory and delegates to the asynchronous constructor.
        this(endpoint, AsyncWebSocketFactoryAdapter.create(webSocketFactory), ownBluetoothAddress);
    }


    /**
     * A new RemoteBluetoothStack instance.
     *
     * @param endpoint             Endpoint of the remote bluetooth relay web socket.
     * @param asyncWebSocketFactory Factory which creates web socket connections for the specified endpoint.
     * @param ownBluetoothAddress  Bluetooth address of local bluetooth stack. Incoming frames addressed to it are handled by this stack.
     */
    public RemoteBluetoothStack(String endpoint, AsyncWebSocketFactory asyncWebSocketFactory, String ownBluetoothAddress)
    {
        this.endpoint = endpoint;
        this.webSocketFactory = asyncWebSocketFactory;
        this.ownBluetoothAddress = ownBluetoothAddress;
    }


    /**
     * Connects to remote Bluetooth stack.
     */
    public void connect(Integer timeoutMillis, CancellationToken cancellationToken) throws IOException
    {
        // Only one main loop may run at a time; connected is reset when the loop finishes, after
        // which connect may be called again.
        if (connected) {
            throw new IllegalStateException();
        }

        // Set before the loop starts so state observers see Enabled first.
        connected = true;
        onBluetoothStateChanged();
        try {
            // conclude starts the loop without waiting, so connect returns immediately and later
            // failures surface only through the state change.
            Async.firstAsync(() -> runMainLoopAsync(webSocketFactory, timeoutMillis, cancellationToken))
                    .finallyOnUi(() -> {
                        connected = false;
                        onBluetoothStateChanged();
                    })
                    .conclude();
        } catch (Exception e) {
            // Reverts the flag if starting the loop throws synchronously, then rethrows.
            connected = false;
            throw e;
        }
    }


    @Override
    public BleScanner buildBleScanner(List<ScanFilter> scanFilters)
    {
        //Remote stack assumes that the remote Bluetooth stack handles filtering.
        return this::scan;
    }

    @Override
    public GenericAsyncBluetoothDevice getBluetoothDevice(String remoteBluetoothAddress)
    {
        // Each call wraps a new synchronous device in the async adapter, so separate calls do not
        // share discovered services.
        GenericAsyncBluetoothDevice device = new GenericSyncAsyncBluetoothDeviceAdapter(getSyncBluetoothDevice(remoteBluetoothAddress));
        if (DEBUG)
        {
            device = BleLoggingUtils.applyLogging(device);
        }
        return device;
    }

    @Override
    public boolean isBleScanPermissionRequiredForScanning()
    {
        // Scanning goes through the socket, not a local radio, so no scan permission is requested.
        return false;
    }

    @Override
    public boolean isLocationPermissionRequiredForScanning()
    {
        return false;
    }

    @Override
    public Observable<BluetoothState> observerBluetoothState()
    {
        return bluetoothStateObservable.getObservable();
    }

    @Override
    public BluetoothState getBluetoothState()
    {
        // Enabled means the main loop is running, not that a socket is currently open.
        return connected ? BluetoothState.Enabled : BluetoothState.Disabled;
    }

    @Override
    public boolean canNavigateToBluetoothSettings()
    {
        return false;
    }

    @Override
    public void navigateToBluetoothSettings()
    {
        throw new UnsupportedOperationException();
    }
}
