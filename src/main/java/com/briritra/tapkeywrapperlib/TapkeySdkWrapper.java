/*
 * Wraps the lock SDK behind methods that report results through caller callbacks. init builds one
 * service factory from a fixed environment, BLE advertising format and token refresh handler, and
 * caches the communicator, scanner, command facade, user manager, key manager and a notification
 * poller taken from it, so init must succeed before the other methods are used. Each async
 * operation chains continueOnUi, catchOnUi and finallyOnUi on the SDK promise, so callbacks run on
 * the UI thread and onFinally runs after success or failure. The current user is always index 0 of
 * the user manager's list. Listener registrations are kept in two maps keyed by the caller's
 * callback, so the same callback object later closes its registration.
 */
package com.briritra.tapkeywrapperlib;

import android.app.Application;
import android.util.Base64;

import com.zallevo.mobile.TapkeyEnvironmentConfig;
import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.tlcp.commands.DefaultTriggerLockCommandBuilder;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.tlcp.model.DefaultTriggerLockCommand;

/**
 * Main wrapper class that encapsulates the native Tapkey SDK functionality.
 * Results are delivered through Func/Action callbacks; no promises are returned.
 */
public class TapkeySdkWrapper {

    /**
     * Log tag passed with every LogManager call in this class.
     */
    private static final String TAG = TapkeySdkWrapper.class.getSimpleName();

    /**
     * These SDK services stay null until init succeeds, because init fills them all from the one
     * factory; calling the other methods first hits null fields.
     */
    private BleLockCommunicator _bleLockCommunicator;
    private BleLockScanner _bleLockScanner;
    private CommandExecutionFacade _commandExecutionFacade;
    private KeyManager _keyManager;
    private UserManager _userManager;
    /**
     * Built in init from the caller's two refresh callbacks and shared by the service factory and
     * the notification poller.
     */
    private _TokenRefreshHandler _tokenRefreshHandler;
    /**
     * Source of every cached service; addKeyUpdateListener and downloadFirmware also ask it
     * directly for a key manager and a firmware manager.
     */
    private TapkeyServiceFactory mTapkeyServiceFactory;
    /**
     * Non-null only while a scan started by startScan is running. This is the flag that stops
     * startScan from opening a second scan, and the handle stopScan closes.
     */
    private ObserverRegistration _foregroundScanRegistration;
    /**
     * Null until init succeeds; pollForNotificationsEx checks it to detect an uninitialised
     * wrapper.
     */
    private _NotificationPoller _notificationPoller;
    
    // Maps each listener callback to its observer registration
    private final Map<Func, ObserverRegistration> mKeyUpdateListeners = new HashMap<>();
    /**
     * Same scheme as the key-update map, for lock-discovery observers. Entries are found through
     * the callback's equals and hashCode, so removal needs the same (or an equal) callback object
     * that was added.
     */
    private final Map<Func, ObserverRegistration> mLocksChangedListeners = new HashMap<>();

    /**
     * Does no setup; init must be called before any other method.
     */
    public TapkeySdkWrapper() {
    }

    /**
     * Initializes the Tapkey SDK wrapper.
     *
     * @param application The application context
     * @param logger User-provided logger implementation
     * @param tokenRefreshCallback Callback for refreshing authorization prerequisites
     * @param tokenRefreshFailedCallback Callback told when refreshing the token failed
     * @return Status object indicating success or failure
     */
    public Status init(
        Application application,
        Logger logger,
        Func<String, String, Exception> tokenRefreshCallback,
        Func<String, Void, Exception> tokenRefreshFailedCallback) {
        
        // Every failure, from the null-logger check to a builder exception, is returned as an
        // INIT_FAILURE status carrying the exception message instead of being thrown.
        try {
            // The logger is checked and set first, so this method's own log lines and every later
            // LogManager call have a target; a null logger is rejected before any SDK object is
            // built.
            if (logger == null) {
                throw new IllegalArgumentException("Logger must not be null");
            }
            LogManager.setLogger(logger);

            LogManager.i(TAG, "Initializing SDK...");

            // Tenant and advertising formats are hard-coded, so every wrapper instance gets the
            // same environment and BLE format.
            TapkeyEnvironmentConfig environment = new TapkeyEnvironmentConfigBuilder()
                .setTenantId("wma")
                .build();

            TapkeyBleAdvertisingFormat bleAdvertisingFormat = new TapkeyBleAdvertisingFormatBuilder()
                .addV1Format("6e65742e-7470-6ba0-0000-060601810057")
                .addV2Format(22356)
                .build();

            // The handler must exist before the factory is built, because the factory builder
            // takes it and the SDK calls it when tokens need refreshing.
            _tokenRefreshHandler = new _TokenRefreshHandler(
                tokenRefreshCallback,
                tokenRefreshFailedCallback);

            mTapkeyServiceFactory = new TapkeyServiceFactoryBuilder(application)
                .setConfig(environment)
                .setBluetoothAdvertisingFormat(bleAdvertisingFormat)
                .setTokenRefreshHandler(_tokenRefreshHandler)
                .build();

            // Services are fetched once here and reused by all later calls instead of being asked
            // of the factory each time.
            _bleLockCommunicator = mTapkeyServiceFactory.getBleLockCommunicator();
            _bleLockScanner = mTapkeyServiceFactory.getBleLockScanner();
            _commandExecutionFacade = mTapkeyServiceFactory.getCommandExecutionFacade();
            _userManager = mTapkeyServiceFactory.getUserManager();
            _keyManager = mTapkeyServiceFactory.getKeyManager();

            // The poller gets the same factory, user manager and refresh handler, so polling
            // shares login state and token refresh with the rest of the wrapper.
            _notificationPoller = new _NotificationPoller(
                mTapkeyServiceFactory, _userManager, _tokenRefreshHandler);

            LogManager.i(TAG, "SDK initialized successfully");
            // On success the status message is an empty string.
            return new Status(Status.SUCCESS, "");
        } catch (Exception e) {
            return new Status(Status.INIT_FAILURE, e.getMessage());
        }
    }

    /**
     * True only when the user manager exists and reports a non-empty user list. It is false before
     * init, when the manager is null, and when the list is null or empty. Callers rely on it
     * before reading index 0 of that list.
     */
    private boolean isTapkeyUserAuthenticated() {
        // Check if Tapkey SDK tells us that a user is authenticated
        if (_userManager != null) {
            List<String> users = _userManager.getUsers();
            if (users != null && !users.isEmpty()) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Authenticates a user with the Tapkey SDK.
     *
     * @param userIdentity The user identity containing ipId and token
     * @param onSuccessCallback Callback invoked with tapkeyUserId on success
     * @param onErrorCallback Callback invoked with error status on failure
     * @param onFinallyCallback Callback invoked after completion
     */
    public void authenticate(UserIdentity userIdentity,
                             Func<String, Void, Exception> onSuccessCallback,
                             Func<Status, Void, Exception> onErrorCallback,
                             Action<RuntimeException> onFinallyCallback) {
        // Only one signed-in user is supported. With any user present, no login is attempted; the
        // error callback gets LOGIN_USER_ALREADY_LOGGED_IN and onFinally runs at once on the
        // calling thread.
        LogManager.i(TAG, "Authenticating user...");
        try {
            if (isTapkeyUserAuthenticated()) {
                LogManager.w(TAG, "authenticate: Cannot log in because there already is a user logged in");
                if (onErrorCallback != null) {
                    try {
                        onErrorCallback.invoke(new Status(Status.LOGIN_USER_ALREADY_LOGGED_IN, ""));
                    } catch (Exception callbackError) {
                        LogManager.e(TAG, "authenticate: onFailure callback error", callbackError);
                    }
                }
                if (onFinallyCallback != null) {
                    onFinallyCallback.invoke();
                }
            } else {
                // Only the id token goes to the SDK login.
                String idToken = userIdentity.getIdToken();
                // Login runs asynchronously. On success the SDK's user id is handed to onSuccess.
                // On failure the error callback gets LOGIN_ERROR with the exception message.
                // finallyOnUi runs onFinally in either case.
                _userManager
                    .logInAsync(idToken, CancellationTokens.None)
                    .continueOnUi(tapkeyUserId -> {
                        LogManager.i(TAG, "User authenticated: " + tapkeyUserId);
                        if (onSuccessCallback != null) {
                            onSuccessCallback.invoke(tapkeyUserId);
                        }
                        return null;
                    })
                    .catchOnUi(loginException -> {
                        LogManager.e(TAG, "authenticate: Login failed", loginException);
                        if (onErrorCallback != null) {
                            try {
                                onErrorCallback.invoke(new Status(Status.LOGIN_ERROR, loginException.getMessage()));
                            } catch (Exception callbackError) {
                                LogManager.e(TAG, "authenticate: onFailure callback error", callbackError);
                            }
                        }
                        return null;
                    })
                    .finallyOnUi(() -> {
                        if (onFinallyCallback != null) {
                            onFinallyCallback.invoke();
                        }
                    });
            }
        } catch (Exception e) {
            // Reached by synchronous failures, such as a null userIdentity, or a null user manager
            // before init. These are only logged and onFinally runs; the error callback is not
            // called on this path.
            LogManager.e(TAG, "authenticate: Exception", e);
            if (onFinallyCallback != null) {
                onFinallyCallback.invoke();
            }
        }
    }

    /**
     * Logs out the currently authenticated user.
     */
    public void logout() {
        LogManager.i(TAG, "Logging out user...");
        // Does nothing before init or when the user list is null. Otherwise one logout request is
        // sent per listed user without waiting, so the method returns before any completes;
        // results and errors are only logged.
        if (_userManager != null) {
            List<String> loggedInUsers = _userManager.getUsers();
            if (loggedInUsers != null) {
                for (String loggedInUserId : loggedInUsers) {
                    _userManager.logOutAsync(loggedInUserId, CancellationTokens.None)
                        .continueOnUi(logoutResult -> {
                            LogManager.i(TAG, "User logged out: " + loggedInUserId);
                            return null;
                        })
                        .catchOnUi(logoutError -> {
                            LogManager.e(TAG, "logout: Error logging out user: " + loggedInUserId, logoutError);
                            return null;
                        });
                }
            }
        }
    }

    /**
     * Returns the tapkey user ID of the currently authenticated user.
     *
     * @return The Tapkey user ID, or null if no user is logged in
     */
    public String getUserId() {
        // Returns the first listed user, matching authenticate's one-user-at-a-time rule; null
        // when no user is logged in.
        LogManager.d(TAG, "Getting user ID");
        if (isTapkeyUserAuthenticated()) {
            return _userManager.getUsers().get(0);
        }
        return null;
    }

    /**
     * Starts scanning for nearby TPKY locks via BLE.
     */
    public void startScan() {
        LogManager.i(TAG, "Starting BLE scan");
        // Idempotent. While a registration is held, a second call starts nothing, so at most one
        // foreground scan is open and stopScan is the only way to end it.
        if (_foregroundScanRegistration == null) {
            _foregroundScanRegistration = _bleLockScanner.startForegroundScan();
        }
    }

    /**
     * Stops scanning for nearby TPKY locks.
     */
    public void stopScan() {
        LogManager.i(TAG, "Stopping BLE scan");
        if (_foregroundScanRegistration != null) {
            // Closing the registration ends the scan. Clearing the field afterwards lets a later
            // startScan open a new one.
            _foregroundScanRegistration.close();
            _foregroundScanRegistration = null;
        }
    }

    /**
     * Checks if a specific lock is currently nearby.
     *
     * @param lockId The local lock ID
     * @return true if the lock is nearby, false otherwise
     */
    public boolean isLockNearby(String lockId) {
        LogManager.d(TAG, "Checking if lock is nearby: " + lockId);
        // Delegates to the scanner using the same local lock id that triggerLock, getLockState and
        // upgradeFirmware pass to getLock.
        return _bleLockScanner.isLockNearby(lockId);
    }

    /**
     * Triggers a lock action.
     *
     * @param lockId The local lock ID to trigger
     * @param customCommandDataBase64 Optional custom command data (Base64 encoded), can be null
     * @param onFinishCallback Callback invoked with CommandResult on completion
     * @param onExceptionCallback Callback invoked with exception on failure
     * @param onFinallyCallback Callback invoked after completion
     */
    public void triggerLock(String lockId,
                            String customCommandDataBase64,
                            Func<CommandResult, Void, Exception> onFinishCallback,
                            Func<Exception, Void, Exception> onExceptionCallback,
                            Action<RuntimeException> onFinallyCallback) {
        LogManager.i(TAG, "Triggering lock: " + lockId);
        // One token with a 60000 ms timeout (60 s) is passed both to the connection and to the
        // command, so both are governed by the same timeout.
        CancellationToken cancellationToken = CancellationTokens.fromTimeout(60000);

        // The Bluetooth address comes from the scanner's discovered lock for this id, so the lock
        // must have been seen by a scan. This lookup is not inside a try, so a failure here
        // propagates to the caller and no callback runs.
        String lockBluetoothAddress = _bleLockScanner.getLock(lockId).getBluetoothAddress();

        _bleLockCommunicator.executeCommandAsync(
            lockBluetoothAddress,
            lockId,
                connectionToLock -> {
                    // With custom data, the Base64 text is decoded with DEFAULT flags and attached
                    // to the trigger command. For example, "AQI=" decodes to the two bytes 1 and
                    // 2.
                    DefaultTriggerLockCommand triggerLockCommand = null;
                    if (customCommandDataBase64 != null) {
                        byte[] commandData = Base64.decode(customCommandDataBase64, Base64.DEFAULT);
                        triggerLockCommand = new DefaultTriggerLockCommandBuilder()
                            .setCustomCommandData(commandData)
                            .build();
                    }
                    // Fallback when no custom data was given: a trigger command without a custom
                    // payload.
                    if (triggerLockCommand == null) {
                        triggerLockCommand = new DefaultTriggerLockCommandBuilder().build();
                    }
                    // Returns the command's promise from the connection callback, so the outer
                    // chain receives the SDK command result.
                    return _commandExecutionFacade.executeStandardCommandAsync(
                        connectionToLock,
                        triggerLockCommand,
                        cancellationToken);
                },
                cancellationToken)
            .continueOnUi(tapkeyCommandResult -> {
                CommandResult commandResult = null;
                try {
                    // Maps the SDK result code to a Status code; a null SDK result converts to
                    // null.
                    commandResult = _CommandResultConverter.convert(tapkeyCommandResult);
                    LogManager.i(TAG, "triggerLock result: "
                        + (commandResult != null ? commandResult.getCommandResultCode() : "null"));
                } catch (Exception convertException) {
                    LogManager.e(TAG, "triggerLock: _CommandResultConverter.convert error", convertException);
                }
                if (onFinishCallback != null) {
                    try {
                        // Even if the conversion failed give the command result to the finish callback.
                        onFinishCallback.invoke(commandResult);
                    } catch (Exception callbackException) {
                        LogManager.e(TAG, "triggerLock: onFinish callback error", callbackException);
                    }
                }
                // The promise resolves to true only when the converted code is Status.SUCCESS. An
                // SDK Ok result gives SUCCESS and true; WrongLockMode gives false, and so does a
                // null result.
                return commandResult != null && commandResult.getCommandResultCode() == Status.SUCCESS;
            })
                .catchOnUi(throwable -> {
                    // A rejected connection or command promise arrives here. The throwable is
                    // handed to onException, a throwing callback is only logged, and the chain
                    // resolves to false.
                    if (onExceptionCallback != null) {
                        try {
                            onExceptionCallback.invoke(throwable);
                        } catch (Exception callbackException) {
                            LogManager.e(TAG, "triggerLock: onException callback error", callbackException);
                        }
                    }
                    return false;
                })
                .finallyOnUi(() -> {
                    // Runs after either branch. It has its own try, so a throwing onFinally is
                    // logged rather than escaping the UI callback.
                    if (onFinallyCallback != null) {
                        try {
                            onFinallyCallback.invoke();
                        } catch (Exception callbackException) {
                            LogManager.e(TAG, "triggerLock: onFinally callback error", callbackException);
                        }
                    }
                });
    }

    /**
     * Polls the server for notifications.
     */
    public void pollForNotificationsEx(
        Func<Void, Void, Exception> onFinishCallback,
        Func<Exception, Void, Exception> onExceptionCallback,
        Action<RuntimeException> onFinallyCallback) {
        LogManager.i(TAG, "Polling for notifications");
        // The poller is null only when init has not succeeded. In that case the error is reported
        // synchronously through onException and onFinally, and no poll starts.
        if (_notificationPoller == null) {
            LogManager.w(TAG, "pollForNotificationsEx: SDK not properly initialized");
            try {
                if (onExceptionCallback != null) {
                    onExceptionCallback.invoke(new Exception("Tapkey SDK not properly initialized"));
                }
                if (onFinallyCallback != null) {
                    onFinallyCallback.invoke();
                }
            } catch (Exception callbackException) {
                LogManager.e(TAG, "pollForNotificationsEx: callback error", callbackException);
            }
            return;
        }

        // The caller's callbacks are passed through unchanged; the poller decides when and on
        // which thread they run.
        _notificationPoller.poll(onFinishCallback, onExceptionCallback, onFinallyCallback);
    }

    /**
     * Queries local key information from the SDK.
     *
     * @param onFinishCallback Callback invoked with list of KeyInformation on completion
     * @param onExceptionCallback Callback invoked with exception on failure
     * @param onFinallyCallback Callback invoked after completion
     */
    public void queryLocalKeys(
        Func<List<KeyInformation>, Void, Exception> onFinishCallback,
        Func<Exception, Void, Exception> onExceptionCallback,
        Action<RuntimeException> onFinallyCallback) {
        
        LogManager.i(TAG, "Querying local keys");
        // Without a logged-in user, including before init, "No user logged in" goes to onException
        // and onFinally runs; the key manager is not queried.
        if (!isTapkeyUserAuthenticated()) {
            LogManager.w(TAG, "queryLocalKeys: No user logged in");
            if (onExceptionCallback != null) {
                try {
                    onExceptionCallback.invoke(new Exception("No user logged in"));
                } catch (Exception callbackException) {
                    LogManager.e(TAG, "queryLocalKeys: onException callback error", callbackException);
                }
            }
            if (onFinallyCallback != null) {
                onFinallyCallback.invoke();
            }
            return;
        }

        try {
            // Keys are read only for the first listed user. getLocalKeys returns synchronously, so
            // every callback in this method runs on the calling thread.
            String tapkeyUserId = _userManager.getUsers().get(0);
            List<KeyDetails> localKeys = _keyManager.getLocalKeys(tapkeyUserId);

            List<KeyInformation> keyInfoList = new ArrayList<>();
            // Each SDK key is converted one-to-one in list order. If the converter throws or the
            // list is null, control jumps to the catch block, so onFinish never receives a partial
            // list.
            for (KeyDetails localKey : localKeys) {
                keyInfoList.add(_KeyInformationConverter.convert(localKey));
            }

            LogManager.i(TAG, "queryLocalKeys: Found " + keyInfoList.size() + " keys");
            
            // Invoke onFinish callback with result
            if (onFinishCallback != null) {
                try {
                    onFinishCallback.invoke(keyInfoList);
                } catch (Exception callbackException) {
                    LogManager.e(TAG, "queryLocalKeys: onFinish callback error", callbackException);
                }
            }
            
            if (onFinallyCallback != null) {
                try {
                    onFinallyCallback.invoke();
                } catch (Exception callbackException) {
                    LogManager.e(TAG, "queryLocalKeys: onFinally callback error", callbackException);
                }
            }
            
        } catch (Exception e) {
            // onException receives the original exception, and onFinally still runs. Callback
            // errors thrown in the try block were caught there and do not reach this block.
            LogManager.e(TAG, "queryLocalKeys: Exception", e);
            if (onExceptionCallback != null) {
                try {
                    onExceptionCallback.invoke(e);
                } catch (Exception callbackException) {
                    LogManager.e(TAG, "queryLocalKeys: onException callback error", callbackException);
                }
            }
            
            if (onFinallyCallback != null) {
                try {
                    onFinallyCallback.invoke();
                } catch (Exception callbackException) {
                    LogManager.e(TAG, "queryLocalKeys: onFinally callback error", callbackException);
                }
            }
        }
    }

    /**
     * Adds a listener for key update events.
     *
     * @param onKeyUpdateCallback Callback invoked when keys are updated
     */
    public void addKeyUpdateListener(Func<Void, Void, RuntimeException> onKeyUpdateCallback) {
        LogManager.i(TAG, "Adding key update listener");
        try {
            KeyManager keyManager = mTapkeyServiceFactory.getKeyManager();
            // Adapter from SDK events to the caller's signal: each key-changed event calls the
            // callback with null, and the event itself is not forwarded.
            Action1<KeyManager.KeyChangedEvent, Exception> observer = keyChangedEvent -> {
                if (onKeyUpdateCallback != null) {
                    onKeyUpdateCallback.invoke(null);
                }
            };
            
            // A callback already in the map is not registered again, so repeated adds of the same
            // callback give one observer. The stored registration is what removeKeyUpdateListener
            // closes.
            if (!mKeyUpdateListeners.containsKey(onKeyUpdateCallback)) {
                LogManager.i(TAG, "Key update listener added");
                mKeyUpdateListeners.put(onKeyUpdateCallback,
                        keyManager.getKeyUpdateObservable().addObserver(observer));
            } else {
                LogManager.d(TAG, "addKeyUpdateListener: Listener already registered");
            }
        } catch (Exception e) {
            // Failures, for example before init, are only logged, and the caller is not told that
            // the listener was not added.
            LogManager.e(TAG, "addKeyUpdateListener: Exception", e);
        }
    }

    /**
     * Adds a listener for lock discovery changes.
     *
     * @param onLocksChangedCallback Callback invoked when discovered locks change
     */
    public void addLocksChangedListener(Func<Void, Void, RuntimeException> onLocksChangedCallback) {
        LogManager.i(TAG, "Adding locks changed listener");
        try {
            // The discovered-locks map from the scanner is dropped; the caller only gets a null
            // signal on each change.
            Action1<Map, Exception> observer = discoveredLocks -> {
                if (onLocksChangedCallback != null) {
                    onLocksChangedCallback.invoke(null);
                }
            };
            
            // Same duplicate rule as key listeners: one observer per callback, and its
            // registration is stored for removeLocksChangedListener.
            if (!mLocksChangedListeners.containsKey(onLocksChangedCallback)) {
                LogManager.i(TAG, "Locks changed listener added");
                mLocksChangedListeners.put(onLocksChangedCallback,
                        _bleLockScanner.getLocksChangedObservable().addObserver(observer));
            } else {
                LogManager.d(TAG, "addLocksChangedListener: Listener already registered");
            }
        } catch (Exception e) {
            LogManager.e(TAG, "addLocksChangedListener: Exception", e);
        }
    }

    /**
     * Removes a key update listener.
     *
     * @param onKeyUpdateCallback The callback to remove
     */
    public void removeKeyUpdateListener(Func<Void, Void, RuntimeException> onKeyUpdateCallback) {
        LogManager.i(TAG, "Removing key update listener");
        try {
            if (mKeyUpdateListeners.containsKey(onKeyUpdateCallback)) {
                // The registration is closed before the entry is removed, so the observer stops
                // firing. Removing only the entry would leave the observer subscribed with no
                // handle left to close it.
                mKeyUpdateListeners.get(onKeyUpdateCallback).close();
                mKeyUpdateListeners.remove(onKeyUpdateCallback);
                LogManager.i(TAG, "Key update listener removed");
            } else {
                LogManager.d(TAG, "removeKeyUpdateListener: Listener not found");
            }
        } catch (Exception e) {
            LogManager.e(TAG, "removeKeyUpdateListener: Exception", e);
        }
    }

    /**
     * Removes a locks changed listener.
     *
     * @param onLocksChangedCallback The callback to remove
     */
    public void removeLocksChangedListener(Func<Void, Void, RuntimeException> onLocksChangedCallback) {
        LogManager.i(TAG, "Removing locks changed listener");
        try {
            if (mLocksChangedListeners.containsKey(onLocksChangedCallback)) {
                // Same close-then-remove order as for key update listeners.
                mLocksChangedListeners.get(onLocksChangedCallback).close();
                mLocksChangedListeners.remove(onLocksChangedCallback);
                LogManager.i(TAG, "Locks changed listener removed");
            } else {
                LogManager.d(TAG, "removeLocksChangedListener: Listener not found");
            }
        } catch (Exception e) {
            LogManager.e(TAG, "removeLocksChangedListener: Exception", e);
        }
    }

    /**
     * Gets the current state of a lock.
     * 
     * @param tapkeyLockId The local Tapkey lock ID
     * @param onFinish The callback to be called when the operation is finished with the lock state
     * @param onException The callback to be called if an exception occurs
     * @param onFinally The callback to be called at the end of the operation
     */
    public void getLockState(String tapkeyLockId,
                            Func<LockState, Void, Exception> onFinish,
                            Func<Exception, Void, Exception> onException,
                            Action<RuntimeException> onFinally) {
        LogManager.i(TAG, "Getting lock state: " + tapkeyLockId);
        try {
            // The address lookup sits inside the try, so a failure here is logged and onFinally
            // runs, while onException is not called.
            String lockBluetoothAddress = _bleLockScanner.getLock(tapkeyLockId).getBluetoothAddress();

            // The public state is queried over a lock connection with CancellationTokens.None for
            // both steps, so unlike triggerLock no timeout is applied.
            _bleLockCommunicator.executeCommandAsync(
                lockBluetoothAddress,
                tapkeyLockId,
                connectionToLock -> _commandExecutionFacade.queryPublicStateAsync(connectionToLock, CancellationTokens.None),
                CancellationTokens.None)
            .continueOnUi(publicStateInfo -> {
                // When a public state is present, its manufacturer id, firmware type and firmware
                // version int are copied into a LockState. A null info or a null public state
                // gives onFinish(null) instead of an exception.
                if (publicStateInfo != null && publicStateInfo.getPublicState() != null) {
                    if (onFinish != null) {
                        onFinish.invoke(new LockState(
                            publicStateInfo.getPublicState().getManufacturerId(),
                            publicStateInfo.getPublicState().getFwType(),
                            publicStateInfo.getPublicState().getFwVersionInt()
                        ));
                    }
                } else {
                    if (onFinish != null) {
                        onFinish.invoke(null);
                    }
                }
                return null;
            })
            .catchOnUi(throwable -> {
                // The rejection is logged and passed to onException; the chain then resolves to
                // null so finallyOnUi still runs.
                LogManager.e(TAG, "getLockState: Promise exception", throwable);
                if (onException != null) {
                    try {
                        onException.invoke(throwable);
                    } catch (Exception callbackException) {
                        LogManager.e(TAG, "getLockState: onException callback error", callbackException);
                    }
                }
                return null;
            })
            .finallyOnUi(() -> {
                if (onFinally != null) {
                    try {
                        onFinally.invoke();
                    } catch (Exception callbackException) {
                        LogManager.e(TAG, "getLockState: onFinally callback error", callbackException);
                    }
                }
            })
            .conclude();
        } catch (Exception e) {
            LogManager.e(TAG, "getLockState: Exception", e);
            // Synchronous failure path: only onFinally runs, unwrapped, so an exception from it
            // reaches the caller.
            if (onFinally != null) {
                onFinally.invoke();
            }
        }
    }

    /**
     * Downloads firmware package content.
     * 
     * @param physicalLockId The physical lock ID the package is prepared for
     * @param fwType The firmware type (unused: the firmware ID fixes it)
     * @param targetVersion The backend's ID of the target firmware
     * @param onFinish The callback to be called when download is finished with the firmware package
     * @param onException The callback to be called if an exception occurs
     * @param onFinally The callback to be called at the end of the operation
     */
    public void downloadFirmware(String physicalLockId,
                                 String fwType,
                                 String targetVersion,
                                 Func<FirmwarePackage, Void, Exception> onFinish,
                                 Func<Exception, Void, Exception> onException,
                                 Action<RuntimeException> onFinally) {
        LogManager.i(TAG, "Downloading firmware: " + targetVersion);
        try {
            mTapkeyServiceFactory
            .getFirmwareManager()
            .downloadFirmwareContentAsync(getUserId(), physicalLockId, targetVersion, CancellationTokens.None)
            .continueOnUi(firmwarePackage -> {
                if (onFinish != null) {
                    // The SDK package is converted to the wrapper's FirmwarePackage before
                    // onFinish sees it.
                    onFinish.invoke(_FirmwarePackageConverter.toWrapperPackage(firmwarePackage));
                }
                return null;
            })
            .catchOnUi(throwable -> {
                LogManager.e(TAG, "downloadFirmware: Promise exception", throwable);
                if (onException != null) {
                    try {
                        onException.invoke(throwable);
                    } catch (Exception callbackException) {
                        LogManager.e(TAG, "downloadFirmware: onException callback error", callbackException);
                    }
                }
                return null;
            })
            .finallyOnUi(() -> {
                if (onFinally != null) {
                    try {
                        onFinally.invoke();
                    } catch (Exception callbackException) {
                        LogManager.e(TAG, "downloadFirmware: onFinally callback error", callbackException);
                    }
                }
            })
            .conclude();
        } catch (Exception e) {
            LogManager.e(TAG, "downloadFirmware: Exception", e);
            if (onFinally != null) {
                onFinally.invoke();
            }
        }
    }

    /**
     * Upgrades the firmware of a lock.
     * 
     * @param tapkeyLockId The local Tapkey lock ID
     * @param firmwarePackage The firmware package
     * @param chunkSize Unused: the package's FirmwareContent sets the chunk size; the upload starts at chunk 0
     * @param onFirmwareProgress The callback to be called on each firmware upgrade progress with the progress state
     * @param onException The callback to be called if an exception occurs
     * @param onFinally The callback to be called at the end of the operation
     */
    public void upgradeFirmware(String tapkeyLockId,
                               FirmwarePackage firmwarePackage,
                               int chunkSize,
                               Func<FirmwareUpgradeProgress, Void, RuntimeException> onFirmwareProgress,
                               Func<Exception, Void, Exception> onException,
                               Action<RuntimeException> onFinally) {
        LogManager.i(TAG, "Upgrading firmware: " + tapkeyLockId);
        try {
            String lockBluetoothAddress = _bleLockScanner.getLock(tapkeyLockId).getBluetoothAddress();

            // The package is converted to the SDK type before any connection opens. A conversion
            // failure lands in the catch block and runs onFinally without contacting the lock.
            com.zallevo.mobile.model.FirmwarePackage tapkeyFirmwarePackage = _FirmwarePackageConverter.toSdkPackage(firmwarePackage);

            _bleLockCommunicator
            .executeCommandAsync(
                lockBluetoothAddress,
                tapkeyLockId,
                connectionToLock -> _commandExecutionFacade.upgradeFirmware(
                    connectionToLock, tapkeyFirmwarePackage, 0, firmwareUpgradeProgress -> {
                    // Each progress report is copied into a FirmwareUpgradeProgress: completed
                    // chunk count, progress value and whether activation has started. A throwing
                    // callback is logged so it cannot interrupt the upload callback.
                    if (onFirmwareProgress != null) {
                        try {
                            FirmwareUpgradeProgress progress = new FirmwareUpgradeProgress(
                                firmwareUpgradeProgress.getNofChunksCompleted(),
                                firmwareUpgradeProgress.getProgress(),
                                firmwareUpgradeProgress.hasActivationStarted());
                            onFirmwareProgress.invoke(progress);
                        } catch (Exception callbackException) {
                            LogManager.e(TAG, "upgradeFirmware: onProgress callback error", callbackException);
                        }
                    }
                }, CancellationTokens.None),
                CancellationTokens.None)
            .catchOnUi(throwable -> {
                LogManager.e(TAG, "upgradeFirmware: Promise exception", throwable);
                if (onException != null) {
                    try {
                        onException.invoke(throwable);
                    } catch (Exception callbackException) {
                        LogManager.e(TAG, "upgradeFirmware: onException callback error", callbackException);
                    }
                }
                return null;
            })
            .finallyOnUi(() -> {
                if (onFinally != null) {
                    try {
                        onFinally.invoke();
                    } catch (Exception callbackException) {
                        LogManager.e(TAG, "upgradeFirmware: onFinally callback error", callbackException);
                    }
                }
            })
            .conclude();
        } catch (Exception e) {
            LogManager.e(TAG, "upgradeFirmware: Exception", e);
            if (onFinally != null) {
                onFinally.invoke();
            }
        }
    }

    /**
     * Gets the Tapkey service factory for advanced operations.
     * 
     * @return The TapkeyServiceFactory instance
     */   
    public TapkeyServiceFactory getTapkeyServiceFactory() {
        LogManager.d(TAG, "Getting Tapkey service factory");
        // Null before init. Otherwise this is the same factory whose services the wrapper cached,
        // so services taken from it share their state.
        return mTapkeyServiceFactory;
    }

    /**
     * Gets comprehensive SDK diagnostics for troubleshooting.
     *
     * @return String containing diagnostic data, or null on error
     */
    public String getDiagnostics() {
        LogManager.i(TAG, "Getting diagnostics");
        try {
            // The builder gets the cached services and the current user id and login state. Any
            // exception is logged and turns into a null return.
            return new _DiagnosticsBuilder(
                mTapkeyServiceFactory, _keyManager, _userManager, getUserId(), isTapkeyUserAuthenticated()).build();

        } catch (Exception e) {
            LogManager.e(TAG, "getDiagnostics: Exception", e);
            return null;
        }
    }
}
