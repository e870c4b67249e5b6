/*
 * Builds the SDK's whole object graph once, in its constructor, from the values a
 * TapkeyServiceFactoryBuilder collected, and then only hands it out through getters. The
 * constructor's order follows the dependencies. Storage is migrated first. Then the clocks, the
 * URI factory and one layered HTTP executor are made, and all backend managers share these. One
 * InternalUserManagerImpl is shared by nearly every manager. One Bluetooth stack serves the
 * scanner and the communicator, and one relay serves the command facade and the card manager.
 * Events raised by the command facade go to an internal bus, which callers see through
 * getMobileLibEventObservable.
 */
package com.zallevo.mobile;

import android.os.Build;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.events.MobileLibEvent;
import com.zallevo.mobile.manager.CardManager;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.PushNotificationManager;
import com.zallevo.mobile.manager.SupportManager;
import com.zallevo.mobile.manager.UserGrantManager;
import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.nfc.HceConnectionHandlerFactory;
import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.ble.AndroidBluetoothStack;
import net.dalsalix.mc.ble.BleLockCommunicatorImpl;
import net.dalsalix.mc.ble.BleLockScannerImpl;
import net.dalsalix.mc.concurrent.AsyncExecutionRegistry;
import net.dalsalix.mc.manager.CardManagerImpl;
import net.dalsalix.mc.manager.CommandExecutionFacadeImpl;
import net.dalsalix.mc.manager.CommandProtocolManagerImpl;
import net.dalsalix.mc.manager.DeviceManagerImpl;
import net.dalsalix.mc.manager.FirmwareManagerImpl;
import net.dalsalix.mc.manager.InternalUserManagerImpl;
import net.dalsalix.mc.manager.KeyManagerImpl;
import net.dalsalix.mc.manager.NotificationManagerImpl;
import net.dalsalix.mc.manager.PassThroughManagerImpl;
import net.dalsalix.mc.manager.PushNotificationManagerImpl;
import net.dalsalix.mc.manager.SupportManagerImpl;
import net.dalsalix.mc.manager.UserGrantManagerImpl;
import net.dalsalix.mc.manager.UserManagerImpl;
import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.nfc.HceConnectionHandlerFactoryImpl;
import net.dalsalix.mc.relay.DataConnectionRelayImpl;
import net.dalsalix.mc.relay.OkHttpWebSocketFactory;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.rest.OkHttpAsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.RateLimitHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.Clock;
import net.dalsalix.mc.time.ServerClockImpl;
import net.dalsalix.mc.utils.ObserverSubject;

import java.util.Date;

import app.storage.NoOpMigrationListener;
import app.storage.StorageManager;

/**
 * The SDK's service locator: built once by {@link TapkeyServiceFactoryBuilder}, it wires storage, the backend
 * client, Bluetooth and the command machinery, and hands out the same manager instances on every call.
 */
public class TapkeyServiceFactory {

    /**
     * Each final field is assigned once in the constructor, so every getter returns the same
     * instance on every call.
     */
    private final BleLockCommunicator bleLockCommunicator;
    private final BleLockScanner bleLockScanner;
    private final CommandExecutionFacade commandExecutionFacade;
    private final UserManager userManager;
    private final KeyManager keyManager;
    private final FirmwareManager firmwareManager;
    private final NotificationManager notificationManager;
    private final SupportManager supportManager;
    private final UserGrantManager userGrantManager;
    private final PushNotificationManager pushNotificationManager;
    private final CardManager cardManager;
    private final HceConnectionHandlerFactory hceConnectionHandlerFactory;
    /**
     * Initialised with the field, before the constructor body runs, so it already exists when it
     * is passed to the command facade.
     */
    private final ObserverSubject<MobileLibEvent> mobileLibEventBus = new ObserverSubject<>();

    /**
     * Package-private, so it is reached only through the builder's build(). The builder's fields
     * are read here once and not kept, so changing the builder afterwards has no effect on this
     * factory.
     */
    TapkeyServiceFactory(TapkeyServiceFactoryBuilder builder) {
        // Storage is migrated before any manager reads data.
        StorageManager storage = new StorageManager(builder.application);
        storage.migrate(new NoOpMigrationListener());

        // The local clock gives a new Date, the current time, on each call. ServerClockImpl wraps
        // it, and that server clock is shared by the executor, the BLE communicator, the command
        // machinery and the HCE factory.
        Clock clock = Date::new;
        ServerClockImpl serverClock = new ServerClockImpl(clock);
        UriFactory uriFactory = new UriFactory(builder.config);
        ClientInfo clientInfo = new ClientInfo(builder.application.getPackageName(), "Android",
                Build.VERSION.RELEASE, Build.MODEL);
        // The layers nest from the inside out. The OkHttp executor is passed to applyLogging, that
        // result to serverClock.observeResponses, then to applyRetryOnRateLimit, and last to
        // applyRequestInterceptor with the default-headers interceptor built from clientInfo.
        // Every manager given this executor sends its requests through all of these layers.
        AsyncHttpRequestExecutor executor = HttpUtils.applyRequestInterceptor(
                RateLimitHandler.applyRetryOnRateLimit(
                        serverClock.observeResponses(HttpUtils.applyLogging(new OkHttpAsyncHttpRequestExecutor()))),
                HttpUtils.buildDefaultHeadersRequestInterceptor(clientInfo));

        // The only object that receives the app's token refresh handler, and most managers below
        // take this same instance.
        InternalUserManagerImpl internalUserManager = new InternalUserManagerImpl(storage, builder.tokenRefreshHandler);
        // Kept under its concrete type because the notification manager, the command protocol
        // manager and the command facade each also take it, beyond its use as the public key
        // manager.
        KeyManagerImpl keyManagerImpl = new KeyManagerImpl(storage, internalUserManager, uriFactory, executor);
        PassThroughManagerImpl passThroughManager = new PassThroughManagerImpl(internalUserManager, uriFactory, executor);
        this.userManager = new UserManagerImpl(internalUserManager, uriFactory, executor, clientInfo);
        this.keyManager = keyManagerImpl;
        this.notificationManager = new NotificationManagerImpl(internalUserManager, keyManagerImpl, uriFactory, executor);
        this.firmwareManager = new FirmwareManagerImpl(internalUserManager, uriFactory, executor);
        this.supportManager = new SupportManagerImpl(builder.application, uriFactory);
        this.userGrantManager = new UserGrantManagerImpl(storage, internalUserManager, uriFactory, executor);
        // Takes the notificationManager field, which must therefore be assigned on an earlier
        // line, as it is.
        this.pushNotificationManager = new PushNotificationManagerImpl(internalUserManager, notificationManager,
                builder.pushNotificationTokenProvider, uriFactory, executor);

        // One stack is shared by the scanner and the communicator. Its Bluetooth-state listening
        // is started before either of them is built.
        AndroidBluetoothStack bluetoothStack = new AndroidBluetoothStack(builder.application);
        bluetoothStack.listenForBluetoothState();
        // The scanner and the communicator get the same advertising format from the builder.
        this.bleLockScanner = new BleLockScannerImpl(bluetoothStack, builder.bleAdvertisingFormat);
        this.bleLockCommunicator = new BleLockCommunicatorImpl(bluetoothStack, builder.bleAdvertisingFormat, serverClock);

        // Each relay call carries the authentication of its own user.
        DataConnectionRelayImpl relay = new DataConnectionRelayImpl(new OkHttpWebSocketFactory());
        CommandProtocolManagerImpl commandProtocolManager =
                new CommandProtocolManagerImpl(serverClock, null, internalUserManager, keyManagerImpl);
        // The facade receives the same relay that the card manager gets below, a new
        // AsyncExecutionRegistry, and the event bus whose observable is exposed below.
        this.commandExecutionFacade = new CommandExecutionFacadeImpl(internalUserManager,
                new DeviceManagerImpl(builder.application), null, commandProtocolManager, passThroughManager,
                keyManagerImpl, uriFactory, clock, serverClock,
                relay, new AsyncExecutionRegistry(), mobileLibEventBus);
        this.cardManager = new CardManagerImpl(internalUserManager, uriFactory, relay);
        this.hceConnectionHandlerFactory = new HceConnectionHandlerFactoryImpl(serverClock);
    }

    public BleLockCommunicator getBleLockCommunicator() {
        return bleLockCommunicator;
    }

    public BleLockScanner getBleLockScanner() {
        return bleLockScanner;
    }

    public CommandExecutionFacade getCommandExecutionFacade() {
        return commandExecutionFacade;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public FirmwareManager getFirmwareManager() {
        return firmwareManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public SupportManager getSupportManager() {
        return supportManager;
    }

    public UserGrantManager getUserGrantManager() {
        return userGrantManager;
    }

    public PushNotificationManager getPushNotificationManager() {
        return pushNotificationManager;
    }

    /**
     * The SDK's events, e.g. each command executed on a lock.
     */
    public Observable<MobileLibEvent> getMobileLibEventObservable() {
        // Callers get only the observable side of the bus; the subject itself stays private to
        // this factory.
        return mobileLibEventBus.getObservable();
    }

    public CardManager getCardManager() {
        return cardManager;
    }

    public HceConnectionHandlerFactory getHceConnectionHandlerFactory() {
        return hceConnectionHandlerFactory;
    }
}
