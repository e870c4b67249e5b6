package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.events.CommandExecutionEvent;
import com.zallevo.mobile.events.MobileLibEvent;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.GroupInfo;
import com.zallevo.mobile.model.GroupInfos;
import com.zallevo.mobile.model.LockType;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.tlcp.commands.CompatTriggerLockCommandBuilder;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.DynamicCommand;
import com.zallevo.mobile.utils.KeyValuePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.AsyncExecutionRegistry;
import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.diagnostics.DiagnosticsHandler;
import net.dalsalix.mc.diagnostics.Trace;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.relay.DataConnectionRelay;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.Clock;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.codec.MessageReader;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomSignedCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetGroupInfosCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.UnbindCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.nfc.NdefConnection;

/**
 * Implementation of the {@link CommandExecutionFacade} interface which offers commands to be executed
 * on internal or external locks. The Commands are generated in an automated protocol-conform
 * way.
 */
public class CommandExecutionFacadeImpl implements CommandExecutionFacade {

    private static final String TAG = CommandExecutionFacadeImpl.class.getName();

    // Dependency injection
    private final HttpAuthenticationProvider authenticationProvider;
    private final DeviceManager deviceManager;
    /**
     * May be null. Every use is guarded by a null check.
     */
    private final DiagnosticsHandler diagnosticsHandler;
    private final CommandProtocolManager commandProtocolManager;
    private final PassThroughManager passThroughManager;
    private final InternalKeyManager keyManager;
    private final UriFactory uriFactory;
    private final Clock systemClock;
    private final ServerClock serverClock;
    private final DataConnectionRelay dataConnectionRelay;
    private final AsyncExecutionRegistry backgroundWorkRegistry;
    private final ObserverSubject<MobileLibEvent> mobileLibEventBus;

    public CommandExecutionFacadeImpl(
            net.dalsalix.mc.manager.HttpAuthenticationProvider authenticationProvider,
            net.dalsalix.mc.manager.DeviceManager deviceManager,
            net.dalsalix.mc.diagnostics.DiagnosticsHandler diagnosticsHandler,
            net.dalsalix.mc.manager.CommandProtocolManager commandProtocolManager,
            net.dalsalix.mc.manager.PassThroughManager passThroughManager,
            net.dalsalix.mc.manager.InternalKeyManager keyManager,
            net.dalsalix.mc.rest.UriFactory uriFactory,
            net.dalsalix.mc.time.Clock systemClock,
            net.dalsalix.mc.time.ServerClock serverClock,
            net.dalsalix.mc.relay.DataConnectionRelay dataConnectionRelay,
            net.dalsalix.mc.concurrent.AsyncExecutionRegistry backgroundWorkRegistry,
            ObserverSubject<MobileLibEvent> mobileLibEventBus) {
        this.authenticationProvider = authenticationProvider;
        this.deviceManager = deviceManager;
        this.diagnosticsHandler = diagnosticsHandler;
        this.commandProtocolManager = commandProtocolManager;
        this.passThroughManager = passThroughManager;
        this.keyManager = keyManager;
        this.uriFactory = uriFactory;
        this.systemClock = systemClock;
        this.serverClock = serverClock;
        this.dataConnectionRelay = dataConnectionRelay;
        this.backgroundWorkRegistry = backgroundWorkRegistry;
        this.mobileLibEventBus = mobileLibEventBus;
    }

    /**
     * Creates a objects implementing {@link CommandProtocolManager.CommandTarget } which will executes the commands on a locks using
     * the passed <code>connection</code> and handles all pass through records in a given callback.
     *
     * @param connection The connection to be used for executing commands.
     * @param passThroughConsumer A callback which gets called with all records to be passed through to the backend.
     * @return An object implementing the <code>CommandTarget</code>interface.
     */
    private CommandProtocolManager.CommandTarget createCommandTarget(
            final TlcpConnection connection,
            final PassThroughConsumer passThroughConsumer) {

        final AsyncMutex mutex;
        mutex = new AsyncMutex();

        // Built once per target, so every command run through this target shares one mutex. Runs
        // on the same target wait for each other and never use the connection at the same time.
        return (session, user, ndefMessageProviders, command, cancellationToken) -> {

            // With no providers, nothing is sent and the promise resolves with null instead of a
            // UserCommandResult. The mutex is never entered on this path.
            if (ndefMessageProviders == null)
                return Async.PromiseFromResult(null);

            final String userId = user != null
                    ? user.getId()
                    : null;

            // Buffer we use to store push records if any.
            // Will be passed to the callback.
            final List<PassThroughRecord> serverRecords
                    = new ArrayList<>();

            final Holder<AsyncMutex.Handle> mutexHandle
                    = new Holder<>();

            // First, asynchronously request a lock to the mutex, then open the connection
            // to the lock
            return Async.firstAsync(() -> mutex.enterAsync(cancellationToken))
                    .continueAsyncOnUi((AsyncMutex.Handle mutexLockHandle) -> {

                        // The handle is kept outside the chain so the final release step can find
                        // it. It stays null if entering the mutex failed or was cancelled, and
                        // then nothing is released.
                        mutexHandle.value = mutexLockHandle;
                        return connection.connectAsync(cancellationToken);
                    }).continueAsyncOnUi((Void aVoid) -> {

                        // Second, asynchronously send all request message but
                        // keep the responses
                        final List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>> tlcpEntities = new ArrayList<>();

                        // Second, loop through requests and send messages
                        return Async.foreachAsync(ndefMessageProviders, ndefMessageProvider -> {

                            final List<Entity> responseEntities = new ArrayList<>();

                            // One pass per attempt. A provider is sent again from scratch, with
                            // freshly built records, for as long as any response in the attempt
                            // has response code 9.
                            return Async.loopAsync(() -> {
                                // Create holder-local flag for repeat.
                                final Holder<Boolean> repeat = new Holder<>(false);

                                final List<List<byte[]>> clientMessageRecordGroups;

                                // First, query all records which should be sent
                                try {
                                    // Records are requested again on every attempt, so a repeat
                                    // after an expired nonce is built against the current session.
                                    final List<byte[]> clientMessageRecords = ndefMessageProvider.getCommandMessageRecords(session, null);
                                    // The message is split to fit the connection's maximum size.
                                    // Fault-tolerant providers get one record per message instead.
                                    clientMessageRecordGroups = splitMessagesBySize(clientMessageRecords, connection.getMaxSize(), ndefMessageProvider.isSendFaultTolerant());
                                } catch (final Exception ex) {

                                    // Create a diagnostic handled exception
                                    final String message = "Couldn't retreive command NDEF message.";
                                    if (diagnosticsHandler != null) {
                                        diagnosticsHandler.logHandledException(message, ex);
                                    }
                                    Log.e(TAG, message, ex);

                                    // In case of an exception just directly abort without further
                                    // retries
                                    return Async.PromiseFromException(new CommandExecutionException(
                                            user,
                                            CommandResult.CommandResultCode.TechnicalError,
                                            CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError,
                                            command));
                                }

                                // Only the entities of the last attempt are kept for this
                                // provider. Responses from an attempt that hit an expired nonce
                                // are discarded.
                                responseEntities.clear();

                                return Async.foreachAsync(clientMessageRecordGroups, clientMessageRecords -> {

                                    // Create a new TapkeyMessage for the records
                                    final TapkeyMessage clientMessage = CodecUtils.buildMessageFromRecords(clientMessageRecords);

                                    // Send each message and collect the entities of the response
                                    return Async.firstAsync(() ->
                                            connection.transceiveAsync(
                                                    clientMessage.getRecords(),
                                                    ndefMessageProvider.getCertificateStore(),
                                                    cancellationToken)
                                    ).continueOnUi(serverMessageEntities -> {

                                        responseEntities.addAll(serverMessageEntities);

                                        // Iterate through each received entity and process
                                        if (serverMessageEntities != null) {

                                            for (final Entity entity : serverMessageEntities) {

                                                if (entity instanceof Response) {

                                                    final Response response = (Response) entity;

                                                    // Handle nonce expired responses
                                                    if (response.getResponseCode() == 9) {

                                                        // Set the flag in local holder-scope
                                                        repeat.value = true;
                                                        Log.i(TAG, "Session nonce expired. retrying.");
                                                    }

                                                    // A push-records response carries a whole serialized
                                                    // record in its extra data. It is decoded and queued
                                                    // like any other pass-through record. An empty or
                                                    // missing record adds nothing.
                                                    if (response.getExtraData() instanceof GetPushRecordsCommand.ResponseData) {
                                                        final GetPushRecordsCommand.ResponseData responseData = (GetPushRecordsCommand.ResponseData) response.getExtraData();

                                                        byte[] responseRecord = responseData.getRecord();
                                                        if (responseRecord != null && responseRecord.length > 0) {
                                                            final TapkeyRecord record = TapkeyMessageCodec.readRecord(new MessageReader(new ByteArrayInputStream(responseRecord)));

                                                            serverRecords.add(new PassThroughRecord(record.getRecordType(), record.getPayload()));
                                                        }
                                                    }
                                                }

                                                // Pass-through records from the lock are collected
                                                // across all providers and attempts. They are handed
                                                // over only once, after the connection is closed.
                                                if (entity instanceof PassThroughRecord) {
                                                    serverRecords.add((PassThroughRecord) entity);
                                                }
                                            }
                                        }

                                        return LoopResult.Continue;
                                    });

                                }).continueOnUi(ignored -> {

                                    // If the local repeat flag is set for this iteration,
                                    // request new loop repeat
                                    return repeat.value ? LoopResult.Continue : LoopResult.Break;
                                });
                            }).continueOnUi(ignored -> {
                                // Store all entities which have been received from the lock.
                                // These entities are processed once all providers are done.
                                tlcpEntities.add(new KeyValuePair<>(ndefMessageProvider, responseEntities));
                                // Each provider is stored with its own entity list, in provider
                                // order. That order decides which provider's result wins later.
                                return LoopResult.Continue;
                            });

                        }).asConst(tlcpEntities);

                    }).finallyAsyncOnUi(() -> connection.closeAsync()
                            .catchOnUi((asyncException) -> null)
                    ).finallyOnUi(() -> {
                        // After everything has been done, release the locked mutex on the UI thread
                        final AsyncMutex.Handle handle = mutexHandle.value;
                        if (handle != null) {
                            handle.release();
                            mutexHandle.value = null;
                        }
                    }).catchOnUi(asyncException -> {
                        // Error mapping: a CommandExecutionException passes through as is, an
                        // IOException becomes LockCommunicationError, and anything else becomes
                        // TechnicalError.
                        final Exception ex = asyncException.getSyncSrcException();

                        if (ex instanceof CommandExecutionException)
                            throw asyncException;

                        if (ex instanceof IOException) {

                            Log.e(TAG, "command execution IO error.", ex);

                            throw new CommandExecutionException(
                                    user,
                                    CommandResult.CommandResultCode.LockCommunicationError,
                                    CommandResult.UserCommandResult.UserCommandResultCode.LockCommunicationError,
                                    command);
                        }

                        final String message = "command execution exception";

                        if (diagnosticsHandler != null) {
                            diagnosticsHandler.logHandledException(message, ex);
                        }

                        Log.e(TAG, message, ex);

                        throw new CommandExecutionException(
                                user,
                                CommandResult.CommandResultCode.TechnicalError,
                                CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError,
                                command);
                    })
                    .finallyOnUi(() -> {

                        // This runs on success and failure alike, so records received before an
                        // error still reach the consumer. The consumer is only called when at
                        // least one record was collected.
                        if (serverRecords.size() > 0) {
                            passThroughConsumer.consume(
                                    user == null ? null : user.getId(),
                                    serverRecords);
                        }
                    })
                    .continueOnUi(entityLists -> {

                        // Providers are confirmed only after the whole exchange succeeded. A
                        // failure above skips this step.
                        for (final CommandProtocolManager.CommandNdefMessageProvider ndefMessageProvider : ndefMessageProviders) {
                            ndefMessageProvider.confirmCommand();
                        }

                        // Process all only if the list is not null
                        Object userData = null;
                        CommandResult.UserCommandResult.UserCommandResultCode resultCode
                                = CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;

                        if (entityLists == null) {

                            return new CommandResult.UserCommandResult(
                                    userId,
                                    CommandResult.UserCommandResult.UserCommandResultCode.Unauthorized,
                                    null,
                                    command);
                        }

                        // resultCode and userData are overwritten on each pass. Only the last
                        // provider's outcome ends up in the returned result.
                        for (final KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>> pair : entityLists) {
                            final List<Entity> entities = pair.getValue();

                            resultCode = processLockResponse(session, entities);
                            userData = pair.getKey().parseResponses(entities);
                        }

                        Log.i(TAG, "Command execution completed.");

                        return new CommandResult.UserCommandResult(userId, resultCode, userData, command);
                    });
        };
    }

    /**
     * Executes the command on the lock and verifies that the result indicates success.
     * In owner mode the command is sent unsigned and the response code must be OK, otherwise
     * the command result code must be Ok.
     *
     * @param connection The connection to be used for commands execution.
     * @param isOwnerMode <code>true</code> if OwnerMode is activated, otherwise <code>false</code>.
     * @param command The command to be executed.
     * @param tag The Tag describing the command.
     * @param cancellationToken The {@link CancellationToken} which can be used to cancel an
     *                          ongoing async operation.
     * @return A promise which resolves once the operation has been completed.
     */
    private Promise<Void> executeAdminOrSignedRequestAsync(
            TlcpConnection connection,
            boolean isOwnerMode,
            Command command,
            String tag,
            CancellationToken cancellationToken) {

        // In owner mode the command goes out unsigned and the raw response code must be 1.
        // Otherwise it is signed through the default providers and the command result must be Ok.
        // Either failure throws ProtocolException(0).
        if (isOwnerMode) {

            return Async.first().continueAsyncOnUi(v ->
                    executeUnsignedCommandAsync(connection, command, cancellationToken)
            ).continueOnUi(response -> {

                if (response.getResponseCode() != 1) {

                    Log.e(TAG, "Command execution resulted with response " + response.getResponseCode() + ".");
                    throw new ProtocolException(0);
                }

                return null;
            });

        } else {

            return Async.first().continueAsyncOnUi(v ->
                    executeCommandAsync(connection, command, tag, commandProtocolManager.createDefaultCryptArtifactsProvider(), cancellationToken)
            ).continueOnUi(commandResult -> {

                if (commandResult.getCommandResultCode() != CommandResult.CommandResultCode.Ok) {

                    Log.e(TAG, "Command execution resulted with error " + commandResult.getCommandResultCode() + ".");
                    throw new ProtocolException(0);
                }

                return null;
            });
        }
    }

    /**
     * Executes the given static command on the lock.
     *
     * @param connection The connection to be used for commands execution.
     * @param command The command to be executed.
     * @param tag The Tag describing the command.
     * @param cryptArtifactsProvider The {@link net.dalsalix.mc.manager.CommandProtocolManager.CryptArtifactsProvider} instance which provides the CryptArtifacts
     *                               for signing command which required legacy signatures.
     * @param cancellationToken The {@link CancellationToken} which can be used to cancel an
     *                          ongoing async operation.
     * @return A promise which resolves once the operation has been completed.
     */
    private Promise<CommandResult> executeCommandAsync(
            final TlcpConnection connection,
            Command command,
            String tag,
            List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProvider,
            CancellationToken cancellationToken) {

        // A static command is wrapped as a DynamicCommand that ignores the session and timestamp
        // it is given.
        return executeCommandAsync(
                connection,
                (session, timestamp) -> command,
                tag,
                cryptArtifactsProvider,
                cancellationToken);
    }

    private Promise<CommandResult> executeCommandAsyncInner(
            final TlcpConnection connection,
            DynamicCommand dynamicCommand,
            List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
            CancellationToken cancellationToken) {

        Log.i(TAG, "Starting command execution.");

        // Without a connection nothing is sent. UnknownTagType is reported with no time, state or
        // command.
        if (connection == null) {
            // Without a connection, report an unknown tag type
            return Async.PromiseFromResult(
                    new CommandResult(
                            null, null,
                            CommandResult.CommandResultCode.UnknownTagType,
                            null, null, null, null));
        }

        final Session session = connection.getSession();

        // A lock mode of 1 is treated as owner mode. In that mode the time sync below is skipped.
        final boolean isInOwnerMode = session.getPublicState().getLockMode() == 1;

        // Reject operating lock with an too old version.
        if (session.getPublicState().getProtocolVersion() < 6) {

            final CommandResult commandResult = new CommandResult(session.getPublicState().getNow().toDate(),
                    session.getInitiatedTime(),
                    CommandResult.CommandResultCode.LockVersionTooOld,
                    null, null, session.getPublicState(), null);

            return Async.PromiseFromResult(commandResult);
        }

        // Reject operating lock with an too young version.
        if (session.getPublicState().getProtocolVersion() > 255) {

            final CommandResult commandResult = new CommandResult(session.getPublicState().getNow().toDate(),
                    session.getInitiatedTime(),
                    CommandResult.CommandResultCode.LockVersionTooYoung,
                    null, null, session.getPublicState(), null);

            return Async.PromiseFromResult(commandResult);
        }

        // The deviation is in milliseconds. It is positive when the lock clock is ahead of the
        // server clock.
        final Long absoluteLockTimeDeviation = Math.abs(getLockTimeDeviation(session));

        final Promise<Void> updateTimePromise;

        // If the lock's time is off by more than a minute, try to sync it with the server first.
        if (!isInOwnerMode && absoluteLockTimeDeviation > 60 * 1000
                && session.getPublicState().getProtocolVersion() >= 16) {

            // Use a longer timeout if the lock's time is off by more than 10 minutes.
            final Integer timeout = (absoluteLockTimeDeviation > 10 * 60 * 1000) ? 30 * 1000 : 2 * 1000;

            updateTimePromise = syncLockOnlineWithHintAsync(null, connection, timeout, "time", progress -> {
            }, cancellationToken).continueAsyncOnUiWithAsyncResult(sync -> {

                // A failed sync is only logged. The command is still executed, with the lock time
                // left as it was.
                try {
                    sync.get();
                } catch (final Exception ex) {
                    Log.w(TAG, "Couldn't sync lock with server.", ex);
                }

                // The public state is queried again whether or not the sync succeeded.
                return queryPublicStateAsync(connection, cancellationToken).asVoid();

            }).continueOnUiWithAsyncResult(sync -> {

                // A failed re-query is also only logged, so the time-sync step can never make the
                // command fail.
                try {
                    sync.get();
                } catch (final Exception ex) {
                    Log.w(TAG, "Couldn't sync lock with server.", ex);
                }

                return null;

            });
        } else {

            updateTimePromise = Async.PromiseFromResult(null);
        }

        return updateTimePromise.continueAsyncOnUi(sync -> {

            // Map which saves all pass through records per user
            final Map<String, List<PassThroughRecord>> passThroughRecordsMap = new HashMap<>();

            CommandProtocolManager.CommandTarget commandTarget = createCommandTarget(
                    connection,
                    (userId, records) -> {

                        if (records != null) {
                            List<PassThroughRecord> userRecords = passThroughRecordsMap.get(userId);

                            if (userRecords == null) {
                                userRecords = new ArrayList<>();
                                passThroughRecordsMap.put(userId, userRecords);
                            }

                            userRecords.addAll(records);
                        }
                    });

            return commandProtocolManager.executeCommandAsync(commandTarget,
                    session,
                    dynamicCommand,
                    cryptArtifactsProviders,
                    cancellationToken).finallyOnUi(() -> processPassThroughRecords(
                            Base64.encodeToString(session.getPublicState().getId()),
                            passThroughRecordsMap));
        }).catchOnUi(ex -> {

            final Exception syncSrcEx = ex.getSyncSrcException();

            // Only CommandExecutionException is turned into a CommandResult carrying its result
            // code. Every other failure rejects the promise.
            if (!(syncSrcEx instanceof CommandExecutionException))
                throw ex;

            Log.i(TAG, "Couldn't execute command.", ex);

            final CommandExecutionException commandException = (CommandExecutionException) syncSrcEx;
            final CommandResult.CommandResultCode commandResultCode = commandException.getCommandResultCode();
            final Command failedCommand = commandException.getCommand();

            return new CommandResult(session.getPublicState().getNow().toDate(),
                    session.getInitiatedTime(),
                    commandResultCode,
                    null, null, session.getPublicState(), failedCommand);
        });
    }

    private Long getLockTimeDeviation(Session session) {
        // Returns null when the session, public state, lock time or initiation time is missing.
        if (session == null ||
                session.getPublicState() == null ||
                session.getPublicState().getNow() == null)
            return null;

        final Date lockNow = session.getPublicState().getNow().toDate();
        final ServerClockTime mcNow = session.getInitiatedTime();
        return (lockNow == null || mcNow == null)
                ? null
                : lockNow.getTime() - mcNow.getBestTime().getTime();
    }

    private CommandResult.UserCommandResult.UserCommandResultCode processLockResponse(Session session, List<Entity> entities) throws ProtocolException {

        if (entities == null)
            return CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;

        // Pre-initialize the UserCommandResultCode to Ok. If there are no
        // Response or the ResponseCode is Ok, the success is indicated.
        CommandResult.UserCommandResult.UserCommandResultCode resultCode = CommandResult.UserCommandResult.UserCommandResultCode.Ok;

        for (final Entity entity : entities) {

            if (entity instanceof Response) {

                final Response response = (Response) entity;

                // Response code 1 counts as success. The first other code found decides the
                // result, and any later entities are ignored.
                if (response.getResponseCode() != 1) {

                    Log.i(TAG, "Request unsuccessful due to response code: " + response.getResponseCode());

                    switch (response.getResponseCode()) {

                        case 10:

                            return CommandResult.UserCommandResult.UserCommandResultCode.Unauthorized;

                        case 7:

                            return CommandResult.UserCommandResult.UserCommandResultCode.BindingError;

                        case 17:

                            return CommandResult.UserCommandResult.UserCommandResultCode.AsyncResponse;

                        // Codes 5 and 13 are reported as a clock problem when the lock deviates by
                        // more than 600000 ms (10 minutes). Otherwise they map to their own
                        // authorization codes.
                        case 5:
                        case 13:
                            final Long absoluteLockTimeDeviation = Math.abs(getLockTimeDeviation(session));

                            if (absoluteLockTimeDeviation > 10 * 60 * 1000) {

                                return CommandResult.UserCommandResult.UserCommandResultCode.LockDateTimeInvalid;
                            }

                            if (response.getResponseCode() == 13)
                                return CommandResult.UserCommandResult.UserCommandResultCode.TemporarilyUnauthorized;

                            return CommandResult.UserCommandResult.UserCommandResultCode.UnauthorizedAtThisTime;

                        case 12:
                            return CommandResult.UserCommandResult.UserCommandResultCode.LockNotFullyAssembled;

                        case 18:
                            return CommandResult.UserCommandResult.UserCommandResultCode.Jammed;

                        case 16:
                            return CommandResult.UserCommandResult.UserCommandResultCode.NothingToDo;

                        default:
                            return CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;
                    }
                }
            }
        }

        return resultCode;
    }

    private void processPassThroughRecords(String lockId, Map<String, List<PassThroughRecord>> passThroughRecordsMap) {

        for (Map.Entry<String, List<PassThroughRecord>> entry : passThroughRecordsMap.entrySet()) {

            // Each user's records are processed as separate background work. The caller does not
            // wait for it.
            backgroundWorkRegistry.register(passThroughManager.processPassThroughRecords(entry.getKey(), lockId, entry.getValue()));
        }

        // After handling all pass through records, ask the backend
        // for updated push packages of this lock.
        backgroundWorkRegistry.register(
                keyManager
                        .updatePushPackagesByLockAsync(lockId, CancellationTokens.None)
                        .catchOnUi(e -> null));
    }

    /**
     * Packs records in order into groups of at most maxSize bytes. A single record larger than
     * maxSize still gets a group of its own. With maxSize 100, records of 40, 50 and 30 bytes give
     * [40, 50] and [30].
     */
    private List<List<byte[]>> splitMessagesBySize(
        List<byte[]> clientMessageRecords,
        int maxSize,
        boolean ignoreSizeError) {

        // No records means no groups, so nothing is sent for that provider.
        if (clientMessageRecords.isEmpty())
            return Collections.emptyList();

        // List were contained clientMessageRecords are stored and retured
        List<List<byte[]>> clientMessageRecordGroups = new ArrayList<>();

        // Empty list to be filled
        List<byte[]> records = new ArrayList<>();
        clientMessageRecordGroups.add(records);

        // Current size of the group
        int currentSize = 0;

        for (byte[] clientMessageRecord : clientMessageRecords)
        {
            // With ignoreSizeError set, every record after the first starts a new group. The size
            // check is bypassed and each record travels alone.
            if ((currentSize + clientMessageRecord.length > maxSize || ignoreSizeError) &&
                    !records.isEmpty())
            {
                records = new ArrayList<>();
                clientMessageRecordGroups.add(records);

                currentSize = 0;
            }

            records.add(clientMessageRecord);
            currentSize += clientMessageRecord.length;
        }

        return clientMessageRecordGroups;
    }

    private Promise<SyncLockCommandResult> syncLockOnlineWithHintAsync(String contextKey, TlcpConnection connection, Integer timeoutMs, String hint, final Action1<Float, RuntimeException> syncProgress, final CancellationToken cancellationToken) {

        return Async.first(() ->
                authenticationProvider.getAuthenticationInterceptor(contextKey)
        ).continueAsyncOnUi((interceptor) -> {

            return dataConnectionRelay.relayAsync(
                    interceptor,
                    ConnectionUtils.asAsyncClientServerDataConnection(connection.getTlcpMessageConnection()),
                    uriFactory.getLockSyncUri(hint, dataConnectionRelay.getProtocolVersion()),
                    timeoutMs,
                    syncProgress,
                    cancellationToken);

        }).continueOnUiWithAsyncResult(relayResult -> {

            // get() rethrows a failure of the relay. A null reply or "ok" in any letter case
            // counts as success, and any other text counts as Generic.
            final String response = relayResult.get();
            final ValidityError status = response == null ||  response.toLowerCase().equals("ok") ? ValidityError.Ok : ValidityError.Generic;

            return new SyncLockCommandResult(status);
        });
    }

    private void verifyResponseOk(List<Entity> entities) throws ProtocolException {

        // Throws at the first Response whose code is not 1. Entities that are not responses are
        // skipped.
        for (Entity entity : entities) {

            if (entity instanceof Response) {

                final Response response = (Response) entity;

                if (response.getResponseCode() != 1) {

                    throw new ProtocolException(0, "response code: " + response.getResponseCode());
                }
            }
        }
    }

    /**
     * Sends the lock bind command to the backend.
     *
     * @param connection The connection to be used for command execution
     * @param contextKey Thecontext key specifying the current context. Transmitted to the backend.
     * @param forceRebind Force the lock to perform a rebind ie. create new keys.
     * @param timeoutMs The timeout for the operation in milliseconds.
     * @param syncProgress The callback to get notified about the progress.
     * @param cancellationToken Token for cancellation of the operation.
     * @return Promise value with the result.
     */
    @Override
    public Promise<SyncLockCommandResult> bindLockAsync(
            final String contextKey,
            final String manufacturerId,
            final TlcpConnection connection,
            final boolean forceRebind,
            final Integer timeoutMs,
            final Action1<Float, RuntimeException> syncProgress,
            final CancellationToken cancellationToken) {
        // The bind URI carries the manufacturer id, the Base64 lock id from the current session,
        // the rebind flag and the relay protocol version.
        return Async.first(()
                -> authenticationProvider.getAuthenticationInterceptor(contextKey))
                .continueAsyncOnUi(authenticationInterceptor -> dataConnectionRelay.relayAsync(
                        authenticationInterceptor,
                        ConnectionUtils.asAsyncClientServerDataConnection(connection.getTlcpMessageConnection()),
                        uriFactory.getLockBindUri(manufacturerId, Base64.encodeToString(connection.getSession().getPublicState().getId()), forceRebind, dataConnectionRelay.getProtocolVersion()),
                        timeoutMs,
                        syncProgress,
                        cancellationToken))
                .continueOnUiWithAsyncResult(
                        relayResult -> {

                            final String response = relayResult.get();
                            final ValidityError status = response == null || response.toLowerCase().equals("ok") ? ValidityError.Ok : ValidityError.Generic;

                            return new SyncLockCommandResult(status);
                        }
                );
    }

    @Override
    public Promise<RebindCommand.ResponseData> bindLockLocalAsync(final TlcpConnection connection, final CancellationToken cancellationToken) {
        return Async.firstAsync(() -> executeCommandAsync(connection, new RebindCommand(null), "ub", commandProtocolManager.createDefaultCryptArtifactsProvider(), cancellationToken)
        ).continueOnUi(commandResult -> {

            return (RebindCommand.ResponseData) commandResult.getResponseData();
        });
    }

    /**
     * Executes the change AdminModeCommand against the lock
     *
     * @param connection       The connection to be used for commands execution.
     * @param adminModeArtifacts The artifacts to be used for signing the AdminModeCommand.
     * @param adminMode         The AdminMode to move the lock to eg. "Normal".
     * @param operationType       The particular operation to invoke on the lock eg. "Activate".
     * @return Promise value with the result.
     */
    @Override
    public Promise<CommandResult> changeAdminModeAsync(
            final TlcpConnection connection,
            final CryptArtifacts adminModeArtifacts,
            final TkLockMode adminMode,
            final AdminModeOperationType operationType,
            final CancellationToken cancellationToken) {

        final List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders;

        // Without explicit artifacts the command is signed the same way as ordinary commands.
        if (adminModeArtifacts == null) {

            cryptArtifactsProviders
                    = commandProtocolManager
                    .createDefaultCryptArtifactsProvider();

        } else {

            cryptArtifactsProviders
                    = commandProtocolManager
                    .createStaticCryptArtifactsProvider(adminModeArtifacts);
        }

        return executeCommandAsync(
                connection,
                new ChangeAdminModeCommand(null, operationType.getTlcpOperationType(), adminMode.getTlcpLockMode()),
                "cam",
                cryptArtifactsProviders,
                cancellationToken);
    }

    /**
     * Sends the deactivate admin mode command to the lock.
     *
     * @param connection The connection to be used for commands execution.
     * @return Promise value with the result.
     */
    @Override
    public Promise<CommandResult> deactivateAdminModeAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {

        final List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders
                = commandProtocolManager
                .createDefaultCryptArtifactsProvider();

        return executeCommandAsync(
                connection,
                new DeactivateAdminModeCommand(null),
                "dam",
                cryptArtifactsProviders,
                cancellationToken);
    }

    /**
     * Sends the custom command with the data to the lock.
     *
     * @param connection The connection to be used for commands execution.
     * @param executeUnauthenticated If the signature of the custom command should be unauthenticated or authenticated.
     *                               The default must be set to unauthenticated.
     * @param groupId      The group id.
     * @param commandId      The command id.
     * @param commandData     The data to be sent with the command.
     * @return Promise value with the result.
     */
    @Override
    public Promise<CommandResult> executeCustomCommandAsync(
            final TlcpConnection connection,
            final boolean executeUnauthenticated,
            final int groupId,
            final int commandId,
            final byte[] commandData,
            final CancellationToken cancellationToken) {

        // The flag chooses the command type. True sends the unauthenticated variant, and false
        // sends the owner-mode variant.
        final Command command = executeUnauthenticated
                ? new ExecuteCustomUnauthenticatedCommandCommand(null, groupId, commandId, commandData)
                : new ExecuteCustomOwnerModeCommandCommand(null, groupId, commandId, commandData);

        return executeCommandAsync(
                connection,
                command,
                "ccmd",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Sends the custom signed command with the data to the lock.
     *
     * @param connection The connection to be used for commands execution.
     * @param groupId      The group id.
     * @param commandId      The command id.
     * @param commandData     The data to be sent with the command.
     * @return Promise value with the result.
     */
    @Override
    public Promise<CommandResult> executeCustomCommandSignedAsync(
            final TlcpConnection connection,
            final int groupId,
            final int commandId,
            final byte[] commandData,
            final CancellationToken cancellationToken) {

        final Command command = new ExecuteCustomSignedCommandCommand(null, groupId, commandId, commandData);

        return executeCommandAsync(
                connection,
                command,
                "cscmd",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Simple method to send a unsigned custom command to a lock.
     *
     * @param connection The connection to be used for commands execution.
     * @param executeUnauthenticated A flag if it should be unathenticated or not.
     * @param groupId      The group id.
     * @param commandId      The command id.
     * @param commandData     The data to be sent with the command.
     * @return Promise value with the result.
     */
    @Override
    public Promise<Void> executeCustomCommandSimpleAsync(
            final TlcpConnection connection,
            final boolean executeUnauthenticated,
            final int groupId,
            final int commandId,
            final byte[] commandData,
            final CancellationToken cancellationToken) {

        // Same choice as in executeCustomCommandAsync, but the command goes out unsigned. Success
        // requires a single response with code 1.
        final Command command = executeUnauthenticated
                ? new ExecuteCustomUnauthenticatedCommandCommand(null, groupId, commandId, commandData)
                : new ExecuteCustomOwnerModeCommandCommand(null, groupId, commandId, commandData);

        return Async.firstAsync(() ->
                executeUnsignedCommandAsync(connection, command, cancellationToken))

                .continueOnUi(response -> {

                    verifyResponseOk(Arrays.asList(response));

                    return null;
                });
    }

    /**
     * Sends the standard command to the lock.
     *
     * @param connection The connection to be used for commands execution.
     * @param command         The command to be sent.
     * @return Promise value with the result.
     */
    @Override
    public Promise<CommandResult> executeStandardCommandAsync(
            final TlcpConnection connection,
            final Command command,
            final CancellationToken cancellationToken) {

        return executeCommandAsync(
                connection,
                command,
                "cmd",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Sends the command to the lock as a simple, unsigned command record and returns the first
     * response entity, if any.
     *
     * @param connection The connection to be used for commands execution.
     * @param command         The command to be sent.
     * @return Promise value with the result.
     */
    public Promise<Response> executeUnsignedCommandAsync(
            final TlcpConnection connection,
            final Command command,
            final CancellationToken cancellationToken) {

        final TapkeyRecord commandRecord;

        // The record is built before connecting, so a build failure returns a failed promise
        // without opening the connection.
        try {

            commandRecord = commandProtocolManager.createSimpleCommandRecord(
                    connection.getSession().getPublicState().getProtocolVersion(),
                    command);

        } catch (final Exception e) {
            return Async.PromiseFromException(e);
        }

        return Async.firstAsync(() ->
                connection.connectAsync(cancellationToken)
        ).continueAsyncOnUi((Void aVoid) ->
                connection.transceiveAsync(Arrays.asList(commandRecord), null, cancellationToken)
        ).finallyAsyncOnUi(() -> connection.closeAsync().catchOnUi((ex) -> null)
        ).continueOnUi((responseRecords) -> {

            if (responseRecords != null) {

                // Only the first Response entity is returned. With no response at all, the result
                // is null.
                for (Entity record : responseRecords) {

                    if (record instanceof Response) {

                        return (Response) record;
                    }
                }
            }

            return null;
        });
    }

    /**
     * Get all custom commands desriptors which are implemented by the hardware lock.
     *
     * @param connection The connection to be used for commands execution.
     * @return Promise value with the result.
     */
    @Override
    public Promise<GetCustomCommandsDescriptorCommand.ResponseData> getCustomCommandDescriptorsAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {

        return executeUnsignedCommandAsync(connection, new GetCustomCommandsDescriptorCommand(null), cancellationToken)

                .continueOnUi(response -> {

                    if (response != null && response.getExtraData() instanceof GetCustomCommandsDescriptorCommand.ResponseData) {

                        return (GetCustomCommandsDescriptorCommand.ResponseData) response.getExtraData();
                    }

                    return null;
                });
    }

    /**
     * Returns the group infos from the lock for all groups or a subset.
     *
     * @param connection The connection to be used for lock communication
     * @return Asynchronous operation which returns the result or throws an exception
     */
    @Override
    public Promise<GroupInfos> queryGroupInfosAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {

        return executeUnsignedCommandAsync(connection, new GetGroupInfosCommand(null, true, true), cancellationToken)

                .continueOnUi((response) -> {

                    // A missing response or unexpected extra data yields null instead of an error.
                    if (response != null && response.getExtraData() instanceof GetGroupInfosCommand.ResponseData) {
                        final List<GetGroupInfosCommand.ResponseData.GroupInfo> tlcpGroupInfos
                                = ((GetGroupInfosCommand.ResponseData) response.getExtraData()).getGroupInfos();

                        final List<GroupInfo> groupInfos = new ArrayList<>();
                        for (GetGroupInfosCommand.ResponseData.GroupInfo groupInfo : tlcpGroupInfos)
                        {
                            groupInfos.add(
                                    new GroupInfo(
                                            groupInfo.getId(),
                                            groupInfo.getRclSerialNo(),
                                            groupInfo.getMembershipSequenceNo()));
                        }

                        return new GroupInfos(groupInfos.toArray(new GroupInfo[0]));
                    }

                    return null;
                });
    }

    /**
     * Gets the Public State of the Lock.
     *
     * @param connection The connection to be used for commands execution.
     * @return PublicState on success. Otherwise throws an exception:
     * @see PublicState.
     */
    @Override
    public Promise<PublicStateInfo> queryPublicStateAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {

        return executeUnsignedCommandAsync(connection, new GetPublicStateCommand(null), cancellationToken)

                .continueOnUi(response -> {

                    // The server clock is read when the reply arrives. This pairs the lock's
                    // reported state with the server time closest to it.
                    final ServerClockTime serverClockTime = serverClock.getTime();

                    if (response != null && response.getExtraData() instanceof PublicState) {

                        return new PublicStateInfo(
                                (PublicState) response.getExtraData(),
                                serverClockTime);
                    }

                    return null;
                });
    }

    /**
     * Sends a SetTimeCommand to the lock with the lock timestamp = mobile phone timestamp + offsetMs.
     *
     * @param connection The connection to be used for command execution.
     * @param offsetMs        The amount of time to be added to the current mobile phone time.
     * @return Result of the operation.
     */
    @Override
    public Promise<CommandResult> setLockTimeAsync(
            final TlcpConnection connection,
            final long offsetMs,
            final CancellationToken cancellationToken) {

        return executeCommandAsync(
                connection,
                (session, timestamp) -> new SetTimeCommand(
                        null,
                        new TkDateTime(TkDateTime.fromDate(systemClock.getTime()).getMillisSince2000() + offsetMs)),
                "st",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Starts the offline-sync with the lock without executing any command.
     *
     * @param connection The connection
     * @return Asynchronous operation which returns the command result code
     */
    @Override
    public Promise<CommandResult.CommandResultCode> syncLockOfflineAsync(final TlcpConnection connection,
                                                           final CancellationToken cancellationToken) {
        final List<PassThroughRecord> serverRecords
                = new ArrayList<>();

        final CommandProtocolManager.CommandTarget commandTarget = createCommandTarget(
                connection,
                (userId, records) -> {
                    if (records != null) {
                        serverRecords.addAll(records);
                    }
                });

        Promise<Void> promise
                = commandProtocolManager
                .syncLockAsync(
                        commandTarget,
                        connection.getSession(),
                        commandProtocolManager.createDefaultCryptArtifactsProvider(),
                        cancellationToken);

        // Execution failures become a result code instead of a rejected promise. A
        // CommandExecutionException keeps its own code, and anything else gives TechnicalError.
        return promise.continueOnUiWithAsyncResult(result -> {

            try {
                result.get();
                return CommandResult.CommandResultCode.Ok;
            } catch (final AsyncException ex) {

                Log.e(TAG, "Couldn't offline-sync lock.", ex);

                Exception innerException = ex.getSyncSrcException();
                if (innerException instanceof CommandExecutionException) {
                    return ((CommandExecutionException) innerException).getCommandResultCode();
                }

                return CommandResult.CommandResultCode.TechnicalError;
            } catch (final Exception ex) {

                Log.e(TAG, "Couldn't offline-sync lock.", ex);
                return CommandResult.CommandResultCode.TechnicalError;
            }

        }).finallyOnUi(() -> {

            String lockId = Base64.encodeToString(connection.getSession().getPublicState().getId());

            passThroughManager.processPassThroughRecords(
                    null,
                    lockId,
                    serverRecords);
        });
    }

    /**
     * Synchronize the lock with the backend.
     *
     * @param timeoutMs      The timeout for the operation in milliseconds.
     * @param syncProgress The callback to get notified about the progress. Might get called on the
     *                       main thread.
     * @return Promise value with the result.
     */
    @Override
    public Promise<SyncLockCommandResult> syncLockOnlineAsync(
            final String contextKey,
            final TlcpConnection tlcpConnection,
            final Integer timeoutMs,
            final Action1<Float, RuntimeException> syncProgress,
            final CancellationToken cancellationToken) {

        // No hint is passed, unlike the automatic time sync, which uses the hint "time".
        return syncLockOnlineWithHintAsync(contextKey, tlcpConnection, timeoutMs, null, syncProgress, cancellationToken);
    }

    /**
     * Sends a trigger lock command to the lock.
     *
     * @param connection The connection to be used for command execution.
     * @return Result of the operation.
     */
    @Override
    public Promise<CommandResult> triggerLockAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {
        return executeCommandAsync(
                connection,
                new CompatTriggerLockCommandBuilder().build(),
                "tl",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Sends the unbind command to the lock.
     *
     * @param connection The connection to be used for commands execution.
     * @return Promise value with the result.
     */
    @Override
    public Promise<CommandResult> unbindLockLocalAsync(final TlcpConnection connection, final CancellationToken cancellationToken) {
        return executeCommandAsync(connection, new UnbindCommand(null), "ub", commandProtocolManager.createDefaultCryptArtifactsProvider(), cancellationToken);
    }

    /**
     * Unbinds the lock from the backend.
     *
     * @param connection  The connection to be used for command execution
     * @param syncProgress The callback to get notified about the progress. Might get called on the
     *                     main thread.
     * @return Promise value with the result.
     */
    @Override
    public Promise<SyncLockCommandResult> unbindLockOnlineAsync(final TlcpConnection connection,
                                                                final Integer timeoutMs,
                                                                final Action1<Float, RuntimeException> syncProgress,
                                                                final CancellationToken cancellationToken) {

        return Async.firstAsync(() ->
                dataConnectionRelay.relayAsync(
                        null,
                        ConnectionUtils.asAsyncClientServerDataConnection(connection.getTlcpMessageConnection()),
                        uriFactory.getLockUnbindUri(Base64.encodeToString(connection.getSession().getPublicState().getId()), dataConnectionRelay.getProtocolVersion()),
                        timeoutMs,
                        syncProgress,
                        cancellationToken)

        ).continueOnUiWithAsyncResult(relayResult -> {

            final String response = relayResult.get();
            final ValidityError status = response == null || response.toLowerCase().equals("ok") ? ValidityError.Ok : ValidityError.Generic;

            return new SyncLockCommandResult(status);
        });
    }

    @Override
    public Promise<Void> upgradeFirmware(
            final TlcpConnection connection,
            final FirmwarePackage firmwarePackage,
            final int nofChunksCompleted,
            final Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
            final CancellationToken cancellationToken) {

        return upgradeFirmware(connection, firmwarePackage, nofChunksCompleted, true, progressCallback, cancellationToken);
    }

    @Override
    public Promise<Void> uploadFirmware(
            final TlcpConnection connection,
            final FirmwarePackage firmwarePackage,
            final int nofChunksCompleted,
            final Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
            final CancellationToken cancellationToken) {

        return upgradeFirmware(connection, firmwarePackage, nofChunksCompleted, false, progressCallback, cancellationToken);
    }

    @Override
    public Promise<Void> waitForTagLost(final NdefConnection ndefConnection, final CancellationToken cancellationToken) {

        // Poll the tag until reading it fails with an IOException
        return Async.executeAsync(() -> {

            try {
                while (true) {

                    if (cancellationToken != null) {
                        // Cancellation is checked only between polls, roughly every 250 ms.
                        cancellationToken.throwIfCancellationRequested();
                    }

                    ndefConnection.connect();

                    try {

                        ndefConnection.getNdefMessage();

                    } finally {
                        ndefConnection.close();
                    }

                    try {
                        Thread.sleep(250);
                    } catch (final InterruptedException e) {
                        // An interrupt rejects the promise instead of counting as tag lost.
                        throw new RuntimeException(e);
                    }
                }
            } catch (final IOException ex) {
                return null;
            }
        });
    }

    @Override
    public Promise<Void> waitForTagLost(final TlcpConnection tlcpServiceConnection, final CancellationToken cancellationToken) {
        AsyncDataConnection asyncDataConnection = tlcpServiceConnection.getTlcpMessageConnection();
        // This loop never ends on its own. Each pass sends one zero byte and waits for an answer.
        // The first failure of any kind, cancellation included, ends the loop, and the promise
        // resolves with null.
        return Async.loopAsync(() -> {

            // Try to get an antenna
            return Async.firstAsync(() ->
                    asyncDataConnection.connectAsync(cancellationToken)
            ).continueAsyncOnUi((Void aVoid) ->
                    asyncDataConnection.transmitAsync(new byte[1], cancellationToken)
            ).continueAsyncOnUi((Void aVoid) ->
                    asyncDataConnection.receiveAsync(cancellationToken)
            ).finallyAsyncOnUi(() ->
                    asyncDataConnection.closeAsync()

            ).asConst(LoopResult.Continue);

        }).catchOnUi((err) -> null);
    }

    /**
     * Executes a command and handles the post-execution code. This means, this method is
     * responsible for sending mobile lib events and logging diagnostics events and traces.
     *
     * @param connection The connection to be used for lock communication
     * @param dynamicCommand The command or command part which should be sent to the lock
     * @param tag Tag of the command
     * @param cryptArtifactsProviders the CryptArtifactsProvider instances which provides the Crypt
     *                                Artifacts.
     * @return Asynchronous operation which returns the result or throws an exception
     */
    private Promise<CommandResult> executeCommandAsync(
            final TlcpConnection connection,
            final DynamicCommand dynamicCommand,
            final String tag,
            final List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
            final CancellationToken cancellationToken) {

        // The trace exists only when a diagnostics handler is set. It is started before execution
        // so it covers the whole interaction.
        Trace trace = null;
        if (diagnosticsHandler != null) {
            trace = diagnosticsHandler.createTrace("lock_interaction");
        }
        if (trace != null) {
            trace.start();
        }
        final Trace trace_ = trace;

        return executeCommandAsyncInner(
                connection,
                dynamicCommand,
                cryptArtifactsProviders,
                cancellationToken)

                .continueOnUiWithAsyncResult(commandResultAsyncRes -> {

                    PublicState publicState = connection == null ||
                            connection.getSession() == null
                            ? null
                            : connection.getSession().getPublicState();

                    CommandResult commandResult = null;
                    try {
                        // On failure the event is still logged, the trace stopped and a null
                        // result published on the event bus, then the error is rethrown to the
                        // caller.
                        commandResult = commandResultAsyncRes.get();
                    } catch (Throwable ex) {

                        if (diagnosticsHandler != null) {

                            LockType lockType = publicState != null
                                    ? keyManager.getLockTypeFromKeyGrant(publicState.getId())
                                    : null;

                            diagnosticsHandler.logEvent("lock_interaction",
                                    LockUtils.createLockInteractionAnalyticsBundle(
                                            connection,
                                            null,
                                            tag,
                                            publicState,
                                            lockType,
                                            deviceManager.isInLockScreen()));

                            if (trace_ != null) {
                                LockUtils.putAttributesToLockInteractionTrace(
                                        trace_,
                                        connection,
                                        null,
                                        tag,
                                        publicState,
                                        lockType,
                                        deviceManager.isInLockScreen());

                                trace_.stop();
                            }
                        }

                        // The lock name is the Base64 public state id, or null when no session
                        // state is known.
                        final String lockName = publicState == null
                                ? null
                                : Base64.encodeToString(publicState.getId());

                        mobileLibEventBus.invoke(
                                CommandExecutionEvent.create(lockName, null));

                        throw ex;
                    }

                    // On success the same logging runs with the result, so both paths stop the
                    // trace exactly once.
                    if (diagnosticsHandler != null) {

                        LockType lockType = publicState != null
                                ? keyManager.getLockTypeFromKeyGrant(publicState.getId())
                                : null;

                        diagnosticsHandler.logEvent("lock_interaction",
                                LockUtils.createLockInteractionAnalyticsBundle(
                                        connection,
                                        commandResult,
                                        tag,
                                        publicState,
                                        lockType,
                                        deviceManager.isInLockScreen()));

                        if (trace_ != null) {
                            LockUtils.putAttributesToLockInteractionTrace(
                                    trace_,
                                    connection,
                                    commandResult,
                                    tag,
                                    publicState,
                                    lockType,
                                    deviceManager.isInLockScreen());

                            trace_.stop();
                        }
                    }

                    final String lockName = publicState == null
                            ? null
                            : Base64.encodeToString(publicState.getId());

                    mobileLibEventBus.invoke(
                            CommandExecutionEvent.create(lockName, commandResult));

                    return commandResult;
                });
    }



    /**
     * Upload or activate a firmware update to a lock depending on the activate parameter.
     *
     * @param connection The connection to be used for lock communication
     * @param firmwarePackage The FirmwarePackage instance which contains the firmware and the
     *                        necessary FileDescriptors.
     * @param nofChunksCompleted The number of completed chunks; used to continue an upload
     * @param activate Whether the uploaded firmware should be activated or not
     * @param progressCallback The callback to get notified about the progress. Might get called on the UI thread.
     * @param cancellationToken The cancellation token. Can be used to cancel running operations
     *                          manually
     * @return Asynchronous operation
     */
    private Promise<Void> upgradeFirmware(
            final TlcpConnection connection,
            final FirmwarePackage firmwarePackage,
            final int nofChunksCompleted,
            final boolean activate,
            final Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
            final CancellationToken cancellationToken) {

        final FirmwarePackage.FirmwareInfo firmwareInfo = firmwarePackage.getInfo();
        final FirmwarePackage.FirmwareContent firmwareContent = firmwarePackage.getContent();

        // A holder, because the loop lambdas advance it. Resuming starts at chunkSize ×
        // nofChunksCompleted. For example, 256 × 3 starts at byte 768.
        final Holder<Integer> chunkOffs
                = new Holder<>(firmwareContent.getChunkSize() * nofChunksCompleted);

        // Query the public state of the lock and check that the package fits the lock.
        final Promise<PublicState> publicStatePromise = Async.first().continueAsyncOnUi(v
                -> queryPublicStateAsync(connection, cancellationToken))

                .continueOnUi(res -> {

                    PublicState publicState = res.getPublicState();

                    // The package must match the lock's manufacturer and firmware type, and the
                    // lock must report a firmware version. Otherwise the upgrade stops before
                    // anything is sent.
                    if (firmwareInfo.getManufacturerId() == null ||
                            publicState.getManufacturerId() == null ||
                            firmwareInfo.getManufacturerId().intValue() != publicState.getManufacturerId().intValue() ||
                            firmwareInfo.getFwType() == null ||
                            !firmwareInfo.getFwType().equals(publicState.getFwType()) ||
                            publicState.getFwVersionInt() == null) {

                        throw new RuntimeException("Invalid firmware package");
                    }

                    // The lock's firmware version must be at least the package's compatible-from
                    // version.
                    if (publicState.getFwVersionInt() < firmwareInfo.getCompatibleFromVersion()) {
                        throw new RuntimeException("Lock FW version (" + publicState.getFwVersionInt() + ") too old to upgrade to this version. Package is only compatible with FW-versions >= " + firmwareInfo.getCompatibleFromVersion() + ".");
                    }

                    return publicState;
                });

        return publicStatePromise.continueAsyncOnUi(publicState ->

                Async.firstAsync(() ->
                        executeAdminOrSignedRequestAsync(
                                connection,
                                publicState.getLockMode() == 1,
                                new PrepareFileUploadCommand(null, firmwareContent.getFileDescriptor()),
                                "pupl",
                                cancellationToken)
                ).continueAsyncOnUi((Void aVoid) ->
                        // On success, transfer the firmware in a loop
                        Async.firstWithAsyncStackTraceEnabled(false).continueAsyncOnUi((Void aVariable) ->
                                connection.connectAsync(cancellationToken)
                        ).continueAsyncOnUi((Void aVariable) ->
                                Async.loopAsync(() -> {

                                    // The loop ends once the offset reaches or passes the end of
                                    // the firmware data.
                                    if (chunkOffs.value >= firmwareContent.getFirmwareData().length)
                                        return Async.PromiseFromResult(LoopResult.Break);

                                    final TapkeyRecord commandRecord;
                                    final byte[] chunk;

                                    try {

                                        // The last chunk is cut at the end of the data. With 1000
                                        // bytes and 256-byte chunks, the chunk at 768 holds 232
                                        // bytes.
                                        chunk = Arrays.copyOfRange(
                                                firmwareContent.getFirmwareData(),
                                                chunkOffs.value,
                                                Math.min(chunkOffs.value + firmwareContent.getChunkSize(), firmwareContent.getFirmwareData().length));

                                        commandRecord = commandProtocolManager.createSimpleCommandRecord(
                                                connection.getSession().getPublicState().getProtocolVersion(),
                                                new UploadFileChunkCommand(null, chunk));
                                    } catch (final ProtocolException e) {
                                        return Async.PromiseFromException(e);
                                    }

                                    // transmit the record
                                    return Async.firstAsync(() ->
                                            connection.transceiveAsync(Arrays.asList(commandRecord), null, cancellationToken)
                                    ).continueOnUi(entities -> {

                                        // Each chunk must be acknowledged with response code 1
                                        // before the offset moves on. A rejected chunk aborts the
                                        // upload.
                                        verifyResponseOk(entities);

                                        // Get a local copy of the variable since it will be modified
                                        int startOffs = chunkOffs.value;

                                        if (progressCallback != null) {
                                            progressCallback.invoke(new FirmwareUpgradeProgress() {
                                                @Override
                                                public int getNofChunksCompleted() {
                                                    // Counts the chunks before the one just confirmed.
                                                    // For example, 768 / 256 gives 3.
                                                    return startOffs / firmwareContent.getChunkSize();
                                                }

                                                @Override
                                                public Float getProgress() {
                                                    // Fraction of bytes sent, including this chunk. For
                                                    // example, (768 + 232) / 1000 gives 1.0.
                                                    return (float) (startOffs + chunk.length) / (float) firmwareContent.getFirmwareData().length;
                                                }

                                                @Override
                                                public boolean hasActivationStarted() {
                                                    return false;
                                                }
                                            });
                                        }

                                        // Advances by the full chunk size. After the last chunk
                                        // this moves past the data length, which ends the loop.
                                        chunkOffs.value += firmwareContent.getChunkSize();

                                        // Cancellation is honoured only after a confirmed chunk,
                                        // so cancelling never leaves a chunk half counted.
                                        cancellationToken.throwIfCancellationRequested();

                                        return LoopResult.Continue;
                                    });

                                })
                        ).finallyAsyncOnUi(() ->
                                connection.closeAsync().catchOnUi(ex -> null)

                        )).continueAsyncOnUi(v -> {

                            // Do the callbac to report complete progress
                            if (progressCallback != null) {
                                // Reported after the upload, whether or not activation follows.
                                // The chunk count is length / chunkSize in integer division.
                                progressCallback.invoke(new FirmwareUpgradeProgress() {

                                    @Override
                                    public int getNofChunksCompleted() {
                                        return (firmwareContent.getFirmwareData().length) / firmwareContent.getChunkSize();
                                    }

                                    @Override
                                    public Float getProgress() {
                                        return 1.0f;
                                    }

                                    @Override
                                    public boolean hasActivationStarted() {
                                        return true;
                                    }
                                });
                            }

                            // Activation uses the same owner-mode decision as the prepare step.
                            // Without activation the promise resolves right after the upload.
                            if (activate) {

                                return executeAdminOrSignedRequestAsync(
                                        connection,
                                        publicState.getLockMode() == 1,
                                        new ActivateFirmwareCommand(null, firmwareContent.getFileDescriptor()),
                                        "afw",
                                        cancellationToken);

                            } else {
                                return Async.first();
                            }
                        }));
    }

    /**
     * Sends the standard dynamic command to the lock.
     *
     * @param connection The connection to be used for commands execution.
     * @param command         The command to be sent.
     * @return Promise value with the result.
     */
    @Override
    public Promise<CommandResult> executeStandardCommandAsync(
            final TlcpConnection connection,
            final DynamicCommand command,
            final CancellationToken cancellationToken) {

        return executeCommandAsync(
                connection,
                command,
                "cmd",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }
}
