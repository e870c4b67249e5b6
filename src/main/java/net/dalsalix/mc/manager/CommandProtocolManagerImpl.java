/*
 * Runs commands against a lock by turning them into ordered lists of NDEF record providers,
 * handing those to a CommandTarget, and folding the per-user answers into one CommandResult. In
 * admin mode executeCommandAsync sends the command once without artifacts. Otherwise it walks the
 * CryptArtifactsProvider list in order. For each provider it flushes stored push records, asks the
 * lock for completed push records, and runs the command once per user. It stops at a decisive code
 * or at the last provider, then sends a closing control event. Mutable Holder objects carry state
 * between the chained asynchronous steps.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.CommandResult.CommandResultCode;
import com.zallevo.mobile.model.CommandResult.UserCommandResult;
import com.zallevo.mobile.model.CommandResult.UserCommandResult.UserCommandResultCode;
import com.zallevo.mobile.model.CryptArtifactsMetaData;
import com.zallevo.mobile.utils.DynamicCommand;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.diagnostics.DiagnosticsHandler;
import net.dalsalix.mc.manager.CommandProtocolManager.UserCryptArtifacts.CryptArtifactsResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.AuthRefCodec;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.ControlEventCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainer;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.AsyncResponseData;
import net.dalsalix.mc.tlcp.model.AuthRef;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.ControlEvent;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetAsyncResponseCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class CommandProtocolManagerImpl implements CommandProtocolManager
{
    /**
     * Caps the completed-push-record queries made before a command. executeCommandPerUserAsync
     * starts queryCompletedPushRecordsFromLock at iteration 0, and 0 + 1 >= 1 stops it after the
     * first successful query. syncLockAsync passes a null iteration, which this cap does not
     * limit.
     */
    public static final int MAX_PRE_COMMAND_QUERY_ITERATIONS = 1;

    /**
     * Set once in the constructor. keyManager supplies cached, device and freshly queried crypt
     * artifacts as well as stored push packages; userManager supplies the local users the default
     * providers iterate over.
     */
    private final InternalKeyManager keyManager;
    private final InternalUserManager userManager;
    /**
     * May be null; every use below checks it before logging a handled exception.
     */
    private final DiagnosticsHandler diagnosticsHandler;
    /**
     * Supplies the best-known time that is compared against a grant's validFrom when an
     * UnauthorizedAtThisTime answer is split into Unauthorized_NotYetValid or plain Unauthorized.
     */
    private final ServerClock serverClock;

    private static final String TAG = CommandProtocolManagerImpl.class.getSimpleName();

    public CommandProtocolManagerImpl(
            ServerClock serverClock,
            DiagnosticsHandler diagnosticsHandler,
            InternalUserManager userManager,
            InternalKeyManager keyManager)
    {
        this.serverClock = serverClock;
        this.diagnosticsHandler = diagnosticsHandler;
        this.userManager = userManager;
        this.keyManager = keyManager;
    }

    /**
     * Appends every raw record of additionalRecords to records in array order. A null array adds
     * nothing, so callers can pass optional artifact fields straight through.
     */
    private static void addPassThroughRecords(List<byte[]> records, byte[][] additionalRecords)
    {
        if(additionalRecords == null){
            return;
        }

        records.addAll(Arrays.asList(additionalRecords));
    }

    /**
     * Converts one user's finished attempt, successful or failed, into a UserCommandResult and
     * merges its overall code into the three holders shared by all users of a provider. Failures
     * are classified by their synchronous source exception; successes derive the overall code from
     * the user code. A WrongLockMode IllegalStateException is rethrown instead of being absorbed,
     * so it reaches the catchOnUi handler in executeCommandAsync.
     */
    private UserCommandResult analyzeUserAsyncResult(
            AsyncResult<? extends CryptArtifactsAndUserCommandResult> asyncResult,
            Holder<CommandResultCode> commandResultCodeHolder,
            Holder<Object> responseDataHolder,
            Holder<Command> commandHolder)
    {
        // Stays null unless the attempt succeeded with artifacts that carry a grant.
        GrantDto grant = null;
        CryptArtifacts cryptArtifacts;
        UserCommandResult userCommandResult;
        CommandResultCode commandResultCode;

        try
        {
            // get() throws AsyncException for a failed promise, which sends control to the
            // classification below.
            CryptArtifactsAndUserCommandResult result = asyncResult.get();
            userCommandResult = result.getUserCommandResult();
            cryptArtifacts = result.getCryptArtifacts();
            // Left null on success so that the switch further down derives the overall code from
            // the user's own result code.
            commandResultCode = null;
        }
        catch (AsyncException e)
        {
            Log.i(TAG, "communication error: ", e);
            Throwable syncException = e.getSyncSrcException();

            // createCommandNdef throws this exception with the user, the user code and the command
            // already set, so its values are copied rather than mapped.
            if (syncException instanceof CommandExecutionException)
            {
                CommandExecutionException commandExecutionException = (CommandExecutionException) syncException;
                commandResultCode = commandExecutionException.getCommandResultCode();
                userCommandResult = new UserCommandResult(
                        commandExecutionException.getUser() != null
                                ? commandExecutionException.getUser().getId()
                                : null,
                        commandExecutionException.getUserCommandResultCode(),
                        null,
                        commandExecutionException.getCommand());
            }
            else if (syncException instanceof ServerCommunicationException)
            {
                if (diagnosticsHandler != null)
                    diagnosticsHandler.logHandledException("Server communication error during command execution", e);
                commandResultCode = CommandResultCode.ServerCommunicationError;
                userCommandResult = new UserCommandResult(
                        null,
                        UserCommandResultCode.ServerCommunicationError,
                        null,
                        null);
            }
            else if (syncException instanceof TkException
                    && "NotLicensed".equalsIgnoreCase(((TkException) syncException).getErrorCode()))
            {
                // Only a TkException whose error code equals NotLicensed, ignoring case, reaches
                // this branch; any other TkException falls through to the generic branch below.
                commandResultCode = CommandResultCode.NotLicensed;
                userCommandResult = new UserCommandResult(
                        null,
                        UserCommandResultCode.NotLicensed,
                        null,
                        null);
            }
            else
            {
                // A wrong lock mode is reported by the caller, so it is passed on unchanged.
                if (syncException instanceof IllegalStateException
                        && syncException.getMessage().equals(CommandResultCode.WrongLockMode.toString()))
                {
                    throw (IllegalStateException) syncException;
                }

                // Every other exception counts as a technical failure of this user's attempt: the
                // overall code becomes UserSpecificError while the user code is TechnicalError.
                if (diagnosticsHandler != null)
                    diagnosticsHandler.logHandledException("Unexpected exception during command execution", e);
                commandResultCode = CommandResultCode.UserSpecificError;
                userCommandResult = new UserCommandResult(
                        null,
                        UserCommandResultCode.TechnicalError,
                        null,
                        null);
            }

            // A failed attempt exposes no artifacts, so no grant is available for the
            // not-yet-valid check below.
            cryptArtifacts = null;
        }

        UserCommandResultCode userCommandResultCode = userCommandResult == null
                ? null
                : userCommandResult.getUserCommandResultCode();

        if (cryptArtifacts != null)
        {
            grant = cryptArtifacts.getGrant();
        }

        // The overall code is derived only when no exception chose one. Most user codes map to the
        // overall code of the same name, and every unlisted user code collapses to
        // UserSpecificError.
        if (commandResultCode == null && userCommandResultCode != null)
        {
            switch (userCommandResultCode)
            {
                case Ok:
                    commandResultCode = CommandResultCode.Ok;
                    break;

                case NothingToDo:
                    commandResultCode = CommandResultCode.NothingToDo;
                    break;

                case LockCommunicationError:
                    commandResultCode = CommandResultCode.LockCommunicationError;
                    break;

                case ServerCommunicationError:
                    commandResultCode = CommandResultCode.ServerCommunicationError;
                    break;

                case Unauthorized:
                    commandResultCode = CommandResultCode.Unauthorized;
                    break;

                case UnauthorizedAtThisTime:
                    // The grant counts as not yet valid when the server's best time lies before
                    // validFrom. With validFrom at 10:00 and a best time of 09:30 the code is
                    // Unauthorized_NotYetValid. At 10:30, or without a grant or validFrom, it is
                    // plain Unauthorized.
                    if (grant != null && grant.getValidFrom() != null
                            && serverClock.getTime().getBestTime().before(grant.getValidFrom()))
                    {
                        commandResultCode = CommandResultCode.Unauthorized_NotYetValid;
                        break;
                    }
                    commandResultCode = CommandResultCode.Unauthorized;
                    break;

                case TemporarilyUnauthorized:
                    commandResultCode = CommandResultCode.TemporarilyUnauthorized;
                    break;

                case LockDateTimeInvalid:
                    commandResultCode = CommandResultCode.LockDateTimeInvalid;
                    break;

                case LockNotFullyAssembled:
                    commandResultCode = CommandResultCode.LockNotFullyAssembled;
                    break;

                case Jammed:
                    commandResultCode = CommandResultCode.Jammed;
                    break;

                default:
                    commandResultCode = CommandResultCode.UserSpecificError;
                    break;
            }
        }

        // Keep the result with the lowest result code
        if (commandResultCodeHolder.value == null)
        {
            // The first user always seeds the holders, even with a null code. Later users replace
            // them only with a non-null code of lower ordinal in CommandResultCode's declaration
            // order. The command and response data are always written together with the code, so
            // they belong to the user whose code won.
            commandResultCodeHolder.value = commandResultCode;
            commandHolder.value = userCommandResult.getCommand();
            responseDataHolder.value = userCommandResult.getResponseData();
        }
        else if (commandResultCode != null
                && commandResultCode.ordinal() < commandResultCodeHolder.value.ordinal())
        {
            commandResultCodeHolder.value = commandResultCode;
            responseDataHolder.value = userCommandResult.getResponseData();
            commandHolder.value = userCommandResult.getCommand();
        }

        // The per-user result is returned for the user result list whether or not its code won the
        // merge.
        return userCommandResult;
    }

    /**
     * Builds the ordered NDEF message providers for one command and pairs them with the artifacts
     * used. The lock's protocol version selects the codecs, and its revocation list serial number
     * decides whether the artifacts' list is sent. Any build failure is logged and rethrown as a
     * CommandExecutionException with TechnicalError, which analyzeUserAsyncResult copies into the
     * user's result.
     */
    @Override
    public CryptArtifactsAndNdefMessages createCommandNdef(
        PublicState publicState,
        final Command command,
        InternalUser user,
        final CryptArtifacts cryptArtifacts,
        boolean isLastProvider)
        throws CommandExecutionException
    {
        // Lock mode 1 is treated as admin mode, the same test that executeCommandAsync and
        // queryAsyncResponse apply.
        boolean isAdminMode = publicState.getLockMode() == 1;

        // With artifacts the thrown exception names the user. The branch below builds the same
        // messages without artifacts and reports no user.
        if (cryptArtifacts != null)
        {
            try
            {
                return new CryptArtifactsAndNdefMessagesImpl(
                        cryptArtifacts,
                        createCommandNdefMessages(
                                isAdminMode,
                                publicState.getProtocolVersion(),
                                cryptArtifacts,
                                command,
                                publicState.getRevocationListSerialNumber()));
            }
            catch (Exception e)
            {
                if (diagnosticsHandler != null)
                    diagnosticsHandler.logHandledException("Couldn't create command NDEF message.", e);
                Log.e(TAG, "Couldn't create command NDEF message.", e);
                throw new CommandExecutionException(
                        user,
                        null, UserCommandResultCode.TechnicalError,
                        command);
            }
        }

        try
        {
            return new CryptArtifactsAndNdefMessagesImpl(
                    null,
                    createCommandNdefMessages(
                            isAdminMode,
                            publicState.getProtocolVersion(),
                            null,
                            command,
                            publicState.getRevocationListSerialNumber()));
        }
        catch (Exception e)
        {
            if (diagnosticsHandler != null)
                diagnosticsHandler.logHandledException("Couldn't create command NDEF message.", e);
            Log.e(TAG, "Couldn't create command NDEF message.", e);
            throw new CommandExecutionException(
                    null,
                    null, UserCommandResultCode.TechnicalError,
                    command);
        }
    }

    /**
     * Returns two providers that executeCommandPerUserAsync tries in order: first artifacts
     * already held locally, then artifacts queried from the key manager for each user. The user
     * list is read once here, so users added after this call are part of neither provider. Only
     * the first provider carries stored push packages, so only it contributes push records before
     * the command.
     */
    @Override
    public List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider()
    {
        List<InternalUser> localUsers = userManager.getUsers();

        return Arrays.asList(

                new CryptArtifactsProvider()
                {
                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(
                            byte[] lockId,
                            Long rclSerialNumber,
                            Session session,
                            CancellationToken cancellationToken)
                    {
                        // The key manager indexes artifacts and push packages by the Base64 text
                        // of the lock id.
                        String lockIdAsString = Base64.encodeToString(lockId);

                        List<UserCryptArtifacts> result = new ArrayList<>(
                               localUsers.size() + 1 /* including possible device artifacts */);

                        // Send normal app user artifacts first
                        for (InternalUser internalUser : localUsers)
                        {
                            // Users without cached artifacts for this lock are skipped rather than
                            // added with null artifacts, so this provider makes no attempt for
                            // them.
                            CryptArtifacts internalUserCryptArtifacts =
                                    keyManager.getCryptArtifactsFromCache(internalUser, lockIdAsString);

                            if (internalUserCryptArtifacts != null)
                            {
                                // Cached artifacts are already resolved, and the false flag marks
                                // them as new, so executeCommandAsyncInner actually runs the
                                // command with them.
                                result.add(new UserCryptArtifacts(
                                        internalUser,
                                        Async.PromiseFromResult(
                                                new UserCryptArtifacts.CryptArtifactsResult(
                                                        internalUserCryptArtifacts,
                                                        false))));
                            }
                        }

                        // Send device artifacts last
                        CryptArtifacts deviceCryptArtifacts =
                                keyManager.getCryptArtifactsForDevice(lockIdAsString);

                        // Device artifacts belong to no user. The null user means no lookup of a
                        // previous result, a null user id in the result, and no user passed to the
                        // command target.
                        if(deviceCryptArtifacts != null)
                        {
                            result.add(new UserCryptArtifacts(
                                    null,
                                    Async.PromiseFromResult(
                                            new UserCryptArtifacts.CryptArtifactsResult(
                                                    deviceCryptArtifacts,
                                                    false))));
                        }

                        return result;
                    }

                    @Override
                    public void confirmPushRecords(byte[] lockId)
                    {
                        String lockIdAsString = Base64.encodeToString(lockId);
                        // Reached through confirmCommand of the push-record provider built in
                        // createPushRecordCommands; it deletes every stored push package for this
                        // lock.
                        keyManager.deletePushPackages(lockIdAsString);
                    }

                    @Override
                    public void invalidateCryptArtifacts(
                            InternalUser internalUser,
                            CryptArtifacts cryptArtifacts)
                    {
                        // Reached from processUserCommandResult on a BindingError. The key is
                        // removed by the user's mobile id, the artifacts' lock id and the
                        // artifacts' id.
                        keyManager.deleteKey(internalUser.getMobileId(), cryptArtifacts.getLockId(), cryptArtifacts.getId());
                    }

                    @Override
                    public List<PushPackage> getPushRecords(byte[] lockId)
                    {
                        String lockIdAsString = Base64.encodeToString(lockId);
                        return keyManager.getPushPackages(lockIdAsString);
                    }
                },

                new CryptArtifactsProvider()
                {
                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(
                            byte[] lockId,
                            Long rclSerialNumber,
                            Session session,
                            CancellationToken cancellationToken)
                    {
                        List<UserCryptArtifacts> result = new ArrayList<>(localUsers.size());

                        // The lock's own current time from the session's public state is passed to
                        // the query. Without a session or a public state the query gets null.
                        Date now = session == null || session.getPublicState() == null
                                ? null
                                : session.getPublicState().getNow().toDate();

                        for (InternalUser internalUser : localUsers)
                        {
                            // Each user gets its own query promise. executeCommandAsyncInner waits
                            // on it before building that user's command.
                            Promise<CryptArtifactsResult> cryptArtifactsAsync =
                                    keyManager.queryNewOrRenewCryptArtifactsAsync(
                                        internalUser.getId(),
                                        internalUser.getMobileId(),
                                        Base64.encodeToString(lockId),
                                        rclSerialNumber,
                                        now,
                                        cancellationToken)
                                    .continueOnUi(new Func1<QueryCryptArtifactsResult, CryptArtifactsResult, Exception>() {
                                        @Override
                                        public CryptArtifactsResult invoke(QueryCryptArtifactsResult queryCryptArtifactsResult)
                                                throws Exception
                                        {
                                            // A null query result becomes a result without
                                            // artifacts. executeCommandAsyncInner then treats that
                                            // user as having no artifacts (Unauthorized).
                                            if(queryCryptArtifactsResult == null)
                                            {
                                                return new CryptArtifactsResult(null, false);
                                            }
                                            else if(queryCryptArtifactsResult.isFromCache())
                                            {
                                                // A result served from cache sets the nothing-new
                                                // flag. executeCommandAsyncInner then reuses the
                                                // user's result from the previous provider instead
                                                // of running the command again, or reports
                                                // TechnicalError when there is none.
                                                return new CryptArtifactsResult(
                                                            queryCryptArtifactsResult.getCryptArtifacts(),
                                                            true);
                                            }
                                            else
                                            {
                                                // Freshly obtained artifacts are marked as new, so
                                                // the command runs with them.
                                                return new CryptArtifactsResult(
                                                        queryCryptArtifactsResult.getCryptArtifacts(),
                                                        false);
                                            }
                                        }
                                    });

                            result.add(new UserCryptArtifacts(
                                    internalUser,
                                    cryptArtifactsAsync));
                        }

                        return result;
                    }

                    @Override
                    public void invalidateCryptArtifacts(
                            InternalUser internalUser,
                            CryptArtifacts cryptArtifacts)
                    {
                        keyManager.deleteKey(internalUser.getMobileId(), cryptArtifacts.getLockId(), cryptArtifacts.getId());
                    }

                    @Override
                    public void confirmPushRecords(byte[] lockId)
                    {
                        // Nothing to do
                    }

                    @Override
                    public List<PushPackage> getPushRecords(byte[] lockId)
                    {
                        // Returning null tells createPushRecordCommands that this provider has
                        // nothing to push.
                        return null;
                    }
                }

            );
    }

    /**
     * Wraps one caller-supplied artifact set as the only provider, for any lock id. Its user is
     * null and its result is marked new, so the command runs once with these artifacts per call.
     * Invalidation and push confirmation do nothing, and it offers no push records.
     */
    @Override
    public List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(
            final CryptArtifacts cryptArtifacts)
    {
        return Arrays.asList(

                new CommandProtocolManager.CryptArtifactsProvider()
                {
                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(
                            byte[] lockId,
                            Long rclSerialNumber,
                            Session session,
                            CancellationToken cancellationToken)
                    {
                        return Collections.singletonList(new CommandProtocolManager.UserCryptArtifacts(
                                null,
                                Async.PromiseFromResult(
                                        new UserCryptArtifacts.CryptArtifactsResult(
                                                cryptArtifacts,
                                                false))));
                    }

                    @Override
                    public void confirmPushRecords(byte[] lockId)
                    {
                        // Nothing to do
                    }

                    @Override
                    public void invalidateCryptArtifacts(
                            InternalUser internalUser,
                            CryptArtifacts cryptArtifacts)
                    {
                        // Nothing to do
                    }

                    @Override
                    public List<PushPackage> getPushRecords(byte[] lockId)
                    {
                        return null;
                    }
                });
    }

    /**
     * Produces up to three providers in send order: the artifacts' server items, the revocation
     * list when the lock's copy is older, and last the command itself. The first two are fixed
     * record lists from identity. The command provider builds its records only when asked, because
     * the crypt container needs the session nonce and the caller's maximum command time.
     * queryAsyncResponse also uses this method to wrap each GetAsyncResponseCommand.
     */
    private List<CommandNdefMessageProvider> createCommandNdefMessages(
            boolean isAdminMode, final int targetFwVersion, final CryptArtifacts cryptArtifacts,
            final Command command, Long rclSerialNumber)
            throws ProtocolException, IOException
    {
        final List<CommandNdefMessageProvider> result = new ArrayList<>();
        // records is reused as a scratch list. identity copies it, so clearing it afterwards
        // leaves the providers already created intact.
        List<byte[]> records = new ArrayList<>();

        if (cryptArtifacts != null)
        {
            addPassThroughRecords(records, cryptArtifacts.getServerItems());
            if (records.size() > 0)
            {
                // Server items and the revocation list are both sent as fault-tolerant providers.
                result.add(identity(records, true));
            }
            records.clear();

            // Add revocation list if available and updated
            if (cryptArtifacts.getRevocationList() != null
                    && (rclSerialNumber == null || rclSerialNumber < cryptArtifacts.getRclSerialNumber()))
            {
                // The lock's list is replaced when the lock reports no serial number or a smaller
                // one. A lock at serial 5 receives artifacts carrying serial 7; a lock already at
                // 7 does not.
                addPassThroughRecords(
                        records,
                        new byte[][] {cryptArtifacts.getRevocationList()});
                if (records.size() > 0)
                {
                    result.add(identity(records, true));
                }
                records.clear();
            }
        }

        // The command is serialized once, with the codec for the lock's protocol version. The
        // provider below captures the bytes, so every request for its records reuses them.
        byte[] commandBytes = CodecUtils.Serialize(
                new CommandCodec(targetFwVersion),
                command);

        // The store resolves only these artifacts' key reference; see
        // getCertificateStoreForCryptArtifacts.
        final CertificateStore certificateStore = getCertificateStoreForCryptArtifacts(
                cryptArtifacts);

        result.add(new CommandNdefMessageProvider()
            {
                @Override
                public List<byte[]> getCommandMessageRecords(
                        Session session,
                        Integer maxCommandTime)
                        throws Exception
                {
                    // Mobile artifacts, when present, precede the command record in the same list.
                    List<byte[]> messageItems = new ArrayList<>();

                    if (cryptArtifacts != null)
                    {
                        addPassThroughRecords(messageItems, cryptArtifacts.getMobileArtifacts());
                    }

                    TapkeyRecord commandRecord = new TapkeyRecord(
                            RecordType.Command, commandBytes);

                    // The command is wrapped and encrypted only outside admin mode. This branch
                    // reads the key from cryptArtifacts, so it relies on artifacts being present;
                    // the path without artifacts is the admin path of executeCommandAsync.
                    if (!isAdminMode)
                    {
                        // If a max command time is specified, we wrap the command record in a
                        // TapkeyMessage record with the corresponding AuthRef record
                        if (maxCommandTime != null)
                        {
                            // The AuthRef record binds the key reference to maxCommandTime. After
                            // wrapping, the record sent is a Message holding the AuthRef record
                            // followed by the Command record.
                            AuthRef authRef = new AuthRef(cryptArtifacts.getKey().getKeyRef(), maxCommandTime);
                            byte[] authRefBytes = CodecUtils.Serialize(new AuthRefCodec(), authRef);
                            TapkeyRecord authRefRecord = new TapkeyRecord(RecordType.AuthRef, authRefBytes);

                            TapkeyMessage message = new TapkeyMessage(Arrays.asList(
                                    authRefRecord, commandRecord));
                            commandRecord = new TapkeyRecord(RecordType.Message, CodecUtils.Serialize(
                                    new TapkeyMessageCodec(), message));
                        }

                        // Return an encrypted record of the entire message stream.
                        CryptContainer cryptContainer = new CryptContainer(
                                true,
                                true,
                                cryptArtifacts.getKey().getKeyRef(),
                                CodecUtils.SerializeRecord(commandRecord),
                                session == null ? null : session.getSessionNonce().getNonce());

                        // The container carries the key reference, the serialized inner record,
                        // and the session nonce, or null without a session. Its codec receives the
                        // certificate store and the lock's protocol version.
                        byte[] cryptContainerBytes = CodecUtils.Serialize(
                                new CryptContainerCodec(certificateStore, targetFwVersion),
                                cryptContainer);
                        commandRecord = new TapkeyRecord(
                                RecordType.CryptContainer, cryptContainerBytes);
                    }

                    // In either mode the final command record is appended last, after any mobile
                    // artifacts.
                    messageItems.add(CodecUtils.SerializeRecord(commandRecord));

                    Log.d(TAG, "Created command NDEF messages. Crypt artifacts valid before " + (cryptArtifacts == null ? "-" : cryptArtifacts.getValidBefore()));

                    return messageItems;
                }

                @Override
                public CertificateStore getCertificateStore()
                {
                    return certificateStore;
                }

                @Override
                public Object parseResponses(List<? extends Entity> responses)
                {
                    // Scans responses in order and returns the first recognized payload: the
                    // custom data of a trigger-lock response, or the whole response data of a
                    // rebind or asynchronous response. AsyncResponseData is passed through whole;
                    // it is the type queryAsyncResponse checks for in a user result's response
                    // data to keep polling. Any other response yields null.
                    for (Entity entity : responses)
                    {
                        if (entity instanceof Response)
                        {
                            Response response = (Response)entity;
                            if (response.getExtraData() instanceof TriggerLockCommand.ResponseData)
                            {
                                return ((TriggerLockCommand.ResponseData)response.getExtraData()).getCustomData();
                            }
                            else if (response.getExtraData() instanceof RebindCommand.ResponseData)
                            {
                                return response.getExtraData();
                            }
                            else if (response.getExtraData() instanceof AsyncResponseData)
                            {
                                return response.getExtraData();
                            }
                        }
                    }

                    return null;
                }

                @Override
                public void confirmCommand()
                {
                    // Nothing to do
                }

                @Override
                public boolean isSendFaultTolerant()
                {
                    // The command provider is not fault tolerant, unlike the server-item,
                    // revocation-list and push-record providers.
                    return false;
                }
            });

        return result;
    }

    /**
     * Wraps a fixed record list as a provider that ignores the session and maximum command time,
     * confirms nothing, parses nothing and has no certificate store. The list is copied at
     * creation, so the caller may clear or reuse its own list afterwards, as
     * createCommandNdefMessages does between providers.
     */
    private static CommandNdefMessageProvider identity(List<byte[]> records, final boolean sendFaultTolerant)
    {
        final List<byte[]> nonTempRecords = new ArrayList<>(records);
        return new CommandNdefMessageProvider()
            {
                @Override
                public List<byte[]> getCommandMessageRecords(Session session, Integer maxCommandTime)
                        throws Exception
                {
                    return nonTempRecords;
                }

                @Override
                public boolean isSendFaultTolerant()
                {
                    return sendFaultTolerant;
                }

                @Override
                public void confirmCommand()
                {
                }

                @Override
                public CertificateStore getCertificateStore()
                {
                    return null;
                }

                @Override
                public Object parseResponses(List<? extends Entity> responses)
                {
                    return null;
                }
            };
    }
    
    /**
     * Serializes a command with the codec for the given protocol version into a plain, unencrypted
     * Command record, the same form admin mode sends.
     */
    @Override
    public TapkeyRecord createSimpleCommandRecord(
            int targetFwVersion,
            Command command)
            throws ProtocolException
    {
        byte[] commandBytes = CodecUtils.Serialize(new CommandCodec(targetFwVersion), command);
        return new TapkeyRecord(RecordType.Command, commandBytes);
    }

    /**
     * Sends the stored push records of every provider to the lock in one execution, then asks for
     * completed push records. Unlike the per-command path, the query runs with a null iteration,
     * so it repeats as long as each query returns Ok and the session still reports more completed
     * records. A ProtocolException while preparing push records fails the returned promise before
     * anything is sent.
     */
    @Override
    public Promise<Void> syncLockAsync(
            final CommandTarget commandTarget,
            final Session session,
            final List<CryptArtifactsProvider> cryptArtifactsProviders,
            CancellationToken cancellationToken)
    {
        List<CommandNdefMessageProvider> messageProviders = new ArrayList<>();

        try
        {
	        if (cryptArtifactsProviders != null)
	        {
		        for (CryptArtifactsProvider cryptArtifactsProvider : cryptArtifactsProviders)
	            {
	                final List<CommandNdefMessageProvider> pushProviders =
	                		createPushRecordCommands(session, cryptArtifactsProvider);
	                if (pushProviders != null)
	                {
	                    messageProviders.addAll(pushProviders);
	                }
	            }
	        }
        }
        catch (ProtocolException e)
        {
            return Async.PromiseFromException(e);
        }

        Promise<Void> pushCommandExecutionPromise;
        // Without any push records a completed promise leads straight to the completed-records
        // query.
        if (messageProviders.size() > 0)
        {
            pushCommandExecutionPromise = commandTarget.executeCommandAsync(
                    session,
                    null,
                    messageProviders,
                    null,
                    cancellationToken).asVoid();
        }
        else
        {
            pushCommandExecutionPromise = Async.PromiseFromResult(null);
        }

        return pushCommandExecutionPromise
                .continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>()
                {
                    @Override
                    public Promise<Void> invoke(Void aVoid)
                            throws Exception
                    {
                        return queryCompletedPushRecordsFromLock(
                                commandTarget,
                                session,
                                null,
                                cancellationToken);

                    }
                });
    }

    /**
     * Reads admin mode from lock mode 1 and wraps dynamicCommand so that a command requiring the
     * other mode fails with an IllegalStateException whose message is the WrongLockMode name.
     * Admin mode runs the command once, without artifacts or providers; otherwise the providers
     * are tried in order. The final catch turns that exception into a WrongLockMode CommandResult
     * and rethrows every other failure.
     */
    @Override
    public Promise<CommandResult> executeCommandAsync(
            final CommandTarget commandTarget,
            final Session session,
            final DynamicCommand dynamicCommand,
            final List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
            CancellationToken cancellationToken)
    {
        boolean isAdminMode = session.getPublicState().getLockMode() == 1;

        // The wrapper checks each command as it is built, including commands built for later users
        // or providers. A null getRequiresAdminMode accepts either mode.
        DynamicCommand validatingCommandBuilder = (commandSession, cryptArtifactsMetaData) ->
        {
            Command command = dynamicCommand.buildCommand(
                    commandSession,
                    cryptArtifactsMetaData);

            if (command.getRequiresAdminMode() != null
                    && isAdminMode != command.getRequiresAdminMode())
            {
                throw new IllegalStateException(CommandResult.CommandResultCode.WrongLockMode.toString());
            }

            return command;
        };

        Promise<CommandResult> commandResult;

        if (isAdminMode)
        {
            commandResult = executeCommandAsyncInner(
                    commandTarget,
                    session,
                    validatingCommandBuilder,
                    null,
                    null,
                    true,
                    cancellationToken)
                .continueOnUi(new Func1<CryptArtifactsAndUserCommandResult, CommandResult, Exception>() {
                    @Override
                    public CommandResult invoke(CryptArtifactsAndUserCommandResult result)
                            throws Exception {
                        CommandResultCode commandResultCode = null;

                        // Admin mode reduces the outcome to two codes: Ok when the single user
                        // result is Ok, and LockCommunicationError for any other user code.
                        if (result != null &&
                            result.getUserCommandResult().getUserCommandResultCode()
                                == UserCommandResult.UserCommandResultCode.Ok)
                        {
                            commandResultCode = CommandResult.CommandResultCode.Ok;
                        }
                        else
                        {
                           commandResultCode = CommandResultCode.LockCommunicationError;
                        }

                        // The timestamps come from the session: the lock's current time and the
                        // time the session was initiated. Admin results carry no per-user result
                        // list.
                        return new CommandResult(
                                session.getPublicState().getNow().toDate(),
                                session.getInitiatedTime(),
                                commandResultCode,
                                result.getUserCommandResult().getResponseData(),
                                null,
                                session.getPublicState(),
                                result.getUserCommandResult().getCommand());
                    }
                });
        }
        else
        {
            commandResult = executeCommandPerUserAsync(
                commandTarget,
                session,
                validatingCommandBuilder,
                cryptArtifactsProviders,
                cancellationToken);
        }

        // The message test matches the one analyzeUserAsyncResult uses to rethrow, so a wrong-mode
        // failure from any user ends here as a normal result rather than a failed promise.
        return commandResult.catchOnUi(e ->
        {
            Throwable syncException = e.getSyncSrcException();
            if(syncException instanceof IllegalStateException
                && syncException.getMessage().equals(
                    CommandResult.CommandResultCode.WrongLockMode.toString()))
            {
                return new CommandResult(
                        session.getPublicState().getNow().toDate(),
                        session.getInitiatedTime(),
                        CommandResultCode.WrongLockMode,
                        null,
                        null,
                        session.getPublicState(),
                        null);
            }

            // Rethrow
            throw e;
        });
    }

    /**
     * Tries the providers one after another. For each provider it sends that provider's push
     * records, asks once for completed push records, runs the command for all its users, and then
     * stops or continues. It stops after Ok, NothingToDo or LockCommunicationError, or after the
     * last provider, and then sends a closing control event. Otherwise it keeps the user results
     * by user id for the next provider. The holders are the only state shared between iterations,
     * and result.value is what the whole promise yields.
     */
    private Promise<CommandResult> executeCommandPerUserAsync(
            final CommandTarget commandTarget,
            final Session session,
            final DynamicCommand dynamicCommandBuilder,
            final List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
            final CancellationToken cancellationToken)
    {
        final int providerCount = cryptArtifactsProviders.size();
        final Holder<Integer> currentProviderIndex = new Holder<>(0);
        final Holder<Map<String, UserCommandResult>> lastUserCommandResults = new Holder<>();
        final Holder<CommandResult> result = new Holder<>();

        return Async.foreachAsync(
                cryptArtifactsProviders,
                new Func1<CryptArtifactsProvider, Promise<LoopResult>, Exception>()
                {
                    @Override
                    public Promise<LoopResult> invoke(final CryptArtifactsProvider cryptArtifactsProvider)
                            throws Exception
                    {
                        // The index is advanced before the comparison, so it is one-based. With
                        // two providers the first call sees 1 and is not last; the second sees 2
                        // and is last.
                        currentProviderIndex.value += 1;
                        final boolean isLastProvider = currentProviderIndex.value == providerCount;

                        Log.d(TAG, "Iterating crypt artifacts: Next");

                        List<CommandNdefMessageProvider> pushMessages = null;
                        try
                        {
                        	// A ProtocolException here fails this iteration's promise with that
                        	// exception.
                        	pushMessages = createPushRecordCommands(session, cryptArtifactsProvider);
                        }
                        catch(ProtocolException e)
                        {
                        	Log.w(TAG, "Preparing push records failed. Ignoring.", e);
                        	return Async.PromiseFromException(e);
                        }

                        Promise<Void> pushCommandExecutionPromise;
                        if (pushMessages != null && pushMessages.size() > 0)
                        {
                            pushCommandExecutionPromise = commandTarget.executeCommandAsync(
                                    session,
                                    null,
                                    pushMessages,
                                    null,
                                    cancellationToken).asVoid();
                        }
                        else
                        {
                            pushCommandExecutionPromise = Async.PromiseFromResult(null);
                        }

                        return pushCommandExecutionPromise
                                .continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>()
                                {
                                    @Override
                                    public Promise<Void> invoke(Void aVoid)
                                            throws Exception
                                    {
                                        // Iteration 0 limits this to a single successful query;
                                        // see MAX_PRE_COMMAND_QUERY_ITERATIONS.
                                        return queryCompletedPushRecordsFromLock(
                                                commandTarget,
                                                session,
                                                0,
                                                cancellationToken);

                                    }
                                })
                                .continueAsyncOnUi(new Func1<Void, Promise<CommandResult>, Exception>() {
                                    @Override
                                    public Promise<CommandResult> invoke(Void aVoid) throws Exception {
                                        // The user results kept from the previous provider are
                                        // passed along. A user whose new query reports nothing new
                                        // then inherits that earlier result.
                                        return executeCommandPerUserAsync(
                                            commandTarget,
                                            session,
                                            dynamicCommandBuilder,
                                            cryptArtifactsProvider,
                                            lastUserCommandResults.value,
                                            isLastProvider,
                                            cancellationToken);
                                    }
                                }).continueAsyncOnUi(new Func1<CommandResult, Promise<LoopResult>, Exception>()
                                {
                                    @Override
                                    public Promise<LoopResult> invoke(CommandResult commandResult)
                                        throws Exception
                                    {
                                        Log.d(TAG, "Iterating crypt artifacts: result: "
                                                + commandResult.getCommandResultCode());

                                        // The last provider always stops the loop, whatever its
                                        // code.
                                        if (commandResult.getCommandResultCode() == CommandResultCode.Ok
                                                || commandResult.getCommandResultCode() == CommandResultCode.NothingToDo
                                                || commandResult.getCommandResultCode() == CommandResultCode.LockCommunicationError
                                                || isLastProvider)
                                        {
                                            Log.d(TAG, "Iterating crypt artifacts: completed; sending control event: completed");

                                            // The event type comes from getControlEventType. The
                                            // session's bidirectional flag is passed as
                                            // hasMoreRecords, which lets sendControlEventAsync
                                            // append a GetPushRecords command.
                                            return sendControlEventAsync(
                                                    session,
                                                    commandTarget,
                                                    getControlEventType(commandResult),
                                                    session.isBiDirectional(),
                                                    cancellationToken)
                                                    .continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends Void>, LoopResult, Exception>()
                                                    {
                                                        @Override
                                                        public LoopResult invoke(AsyncResult<? extends Void> voidAsyncResult)
                                                                throws Exception
                                                        {
                                                            // The control event's outcome arrives as an
                                                            // AsyncResult and is not inspected. The command
                                                            // result is stored and the loop breaks whichever way
                                                            // the send went.
                                                            Log.d(TAG, "Iterating crypt artifacts: completed; "
                                                                    + "control event sucessfully sent.");
                                                            result.value = commandResult;
                                                            return LoopResult.Break;
                                                        }
                                                    });
                                        }

                                        Log.d(TAG, "Iterating crypt artifacts: try next");

                                        // Only results with a user id are kept, so device
                                        // artifacts and other attempts without a user are not
                                        // carried to the next provider. Each provider replaces the
                                        // whole map rather than merging into it.
                                        Map<String, UserCommandResult> userCommandResultMap = new HashMap<>();

                                        if (commandResult.getUserCommandResults() != null)
                                        {
                                            for (UserCommandResult userCommandResult :
                                                    commandResult.getUserCommandResults())
                                            {
                                                if (userCommandResult.getUserId() != null)
                                                {
                                                    userCommandResultMap.put(
                                                            userCommandResult.getUserId(),
                                                            userCommandResult);
                                                }
                                            }
                                        }

                                        lastUserCommandResults.value = userCommandResultMap;

                                        return Async.PromiseFromResult(LoopResult.Continue);
                                    }
                                });
                    }
                }
        ).continueOnUi(new Func1<Void, CommandResult, Exception>()
        {
            @Override
            public CommandResult invoke(Void aVoid)
                throws Exception
            {
                // Null unless some iteration stored a result before breaking.
                return result.value;
            }
        });
    }

    /**
     * Runs the command for every user of one provider and merges their results. Each user's
     * attempt is started in list order and chained with processUserCommandResult. Only the last
     * user of the last provider is flagged as last. Once all attempts have finished, successes and
     * failures alike, analyzeUserAsyncResult merges them in list order into the lowest-ordinal
     * code. UserSpecificError is used when no attempt produced a code.
     */
    private Promise<CommandResult> executeCommandPerUserAsync(
            final CommandTarget commandTarget,
            final Session session,
            final DynamicCommand dynamicCommandBuilder,
            final CryptArtifactsProvider cryptArtifactsProvider,
            Map<String, UserCommandResult> lastUserCommandResults,
            boolean isLastProvider,
            CancellationToken cancellationToken)
    {
        try
        {
            // Artifacts are requested with the lock id and revocation list serial number held in
            // the session's public state.
            List<UserCryptArtifacts> userCryptArtifactsList = cryptArtifactsProvider.getUserCryptArtifacts(
                    session.getPublicState().getId(),
                    session.getPublicState().getRevocationListSerialNumber(),
                    session,
                    cancellationToken);

            List<Promise<CryptArtifactsAndUserCommandResult>> userResultPromises =
                    new ArrayList<>(userCryptArtifactsList.size());
            int userCount = userCryptArtifactsList.size();
            int index = 0;

            for (final UserCryptArtifacts userCryptArtifacts : userCryptArtifactsList)
            {
                // The previous provider's result for this user is looked up by user id. User-less
                // artifacts, and every user of the first provider, get none.
                userResultPromises.add(executeCommandAsyncInner(
                        commandTarget,
                        session,
                        dynamicCommandBuilder,
                        userCryptArtifacts,
                        lastUserCommandResults != null && userCryptArtifacts.getUser() != null
                                ? lastUserCommandResults.get(userCryptArtifacts.getUser().getId())
                                : null,
                        isLastProvider && index == userCount - 1,
                        cancellationToken)
                    .continueOnUi(userResult ->
                    {
                        // Runs on each user's successful result so that a BindingError invalidates
                        // the artifacts before the results are merged.
                        processUserCommandResult(
                                cryptArtifactsProvider,
                                userCryptArtifacts,
                                userResult.getUserCommandResult());
                        return userResult;
                    }));
                index++;
            }

            return Async.whenAllWithAsyncResults(userResultPromises).continueOnUi(asyncResults ->
            {
                Holder<CommandResultCode> commandResultCode = new Holder<>();
                Holder<Command> command = new Holder<>();
                Holder<Object> responseData = new Holder<>();
                List<UserCommandResult> userCommandResults = new ArrayList<>();

                for (AsyncResult<CryptArtifactsAndUserCommandResult> asyncResult : asyncResults)
                {
                    userCommandResults.add(analyzeUserAsyncResult(
                            asyncResult,
                            commandResultCode,
                            responseData,
                            command));
                }

                if (commandResultCode.value == null)
                {
                    commandResultCode.value = CommandResultCode.UserSpecificError;
                }

                // The response data and command reported are those recorded with the winning code.
                return new CommandResult(
                        session.getPublicState().getNow().toDate(),
                        session.getInitiatedTime(),
                        commandResultCode.value,
                        responseData.value,
                        userCommandResults,
                        session.getPublicState(),
                        command.value);
            });
        }
        catch (Exception e)
        {
            // Synchronous failures, such as one thrown by getUserCryptArtifacts, become a failed
            // promise.
            return Async.PromiseFromException(e);
        }
    }

    /**
     * Runs the command for a single user, or with no user and no artifacts when userCryptArtifacts
     * is null, as in admin mode. It waits for the user's artifacts and returns early when they are
     * unchanged or missing. Otherwise it builds the command from the artifact metadata, creates
     * the NDEF providers and executes them through commandTarget. If the command allows an
     * asynchronous response, it then polls for one. The result pairs the artifacts with the user's
     * result so that analyzeUserAsyncResult can read the grant.
     */
    private Promise<CryptArtifactsAndUserCommandResult> executeCommandAsyncInner(
            final CommandTarget commandTarget,
            final Session session,
            final DynamicCommand dynamicCommand,
            final UserCryptArtifacts userCryptArtifacts,
            final UserCommandResult lastUserCommandResult,
            final boolean isLastProvider,
            final CancellationToken cancellationToken)
    {
        final InternalUser internalUser = userCryptArtifacts == null ?
                null : userCryptArtifacts.getUser();

        final String userId = internalUser != null
                ? internalUser.getId()
                : null;

        // Without userCryptArtifacts the chain starts from a null artifacts result, which leads to
        // the branch that runs without artifacts.
        Promise<CryptArtifactsResult> cryptArtifactsPromise =
                userCryptArtifacts != null
                        ? userCryptArtifacts.getCryptArtifactsPromise()
                        : Async.PromiseFromResult(null);

        return cryptArtifactsPromise.continueAsyncOnUi(new Func1<CryptArtifactsResult,
                Promise<CryptArtifactsAndUserCommandResult>, Exception>()
        {
            @Override
            public Promise<CryptArtifactsAndUserCommandResult> invoke(
                    CryptArtifactsResult cryptArtifactsResult)
                    throws Exception
            {
                final CryptArtifacts cryptArtifacts;

                if (cryptArtifactsResult != null)
                {
                    cryptArtifacts = cryptArtifactsResult.getCryptArtifacts();

                    // Nothing new means these artifacts need no new attempt. The previous
                    // provider's result for this user is reused, or a TechnicalError result is
                    // returned when there is none, and the lock is not contacted.
                    if (cryptArtifactsResult.isNothingNew())
                    {
                        return Async.PromiseFromResult(
                                new CryptArtifactsAndUserCommandResultImpl(
                                        cryptArtifacts,
                                        lastUserCommandResult == null
                                                ? new UserCommandResult(
                                                userId,
                                                UserCommandResultCode.TechnicalError,
                                                        null,
                                                        null)
                                                : lastUserCommandResult));
                    }

                    // A provider that found no artifacts for this user yields Unauthorized without
                    // contacting the lock.
                    if (cryptArtifacts == null)
                    {
                        return Async.PromiseFromResult(
                                new CryptArtifactsAndUserCommandResultImpl(
                                        cryptArtifacts,
                                        new UserCommandResult(
                                                userId,
                                                UserCommandResultCode.Unauthorized,
                                                null,
                                                null)));
                    }
                }
                else
                {
                    cryptArtifacts = null;
                }

                final Command command;

                try
                {
                    // The builder sees only metadata: the lock id, the validity window and the
                    // grant, or null without artifacts. Its exceptions, including the
                    // WrongLockMode check from executeCommandAsync, fail the promise instead of
                    // escaping.
                    command = dynamicCommand.buildCommand(
                            session,
                            cryptArtifacts == null
                                    ? null
                                    : new CryptArtifactsMetaData(
                                    cryptArtifacts.getLockId(),
                                    cryptArtifacts.getValidFrom(),
                                    cryptArtifacts.getValidBefore(),
                                    cryptArtifacts.getGrant()));
                }
                catch (Exception e)
                {
                    return Async.PromiseFromException(e);
                }

                final CryptArtifactsAndNdefMessages ndefResult = createCommandNdef(
                        session.getPublicState(),
                        command,
                        internalUser,
                        cryptArtifacts,
                        isLastProvider);

                // A null pairing is reported as TechnicalError for this user, together with the
                // command that was built.
                if(ndefResult == null)
                {
                    return Async.PromiseFromResult(
                            new CryptArtifactsAndUserCommandResultImpl(
                                    cryptArtifacts,
                                    new UserCommandResult(
                                            userId,
                                            UserCommandResultCode.TechnicalError,
                                            null,
                                            command)));
                }

                // The executor is kept as a value because queryAsyncResponse reuses it to send
                // each polling message to the same target with the same user and command.
                final Func1<
                        List<CommandNdefMessageProvider>,
                        Promise<UserCommandResult>,
                        RuntimeException> commandExecutor =
                        new Func1<
                                List<CommandNdefMessageProvider>,
                                Promise<UserCommandResult>,
                                RuntimeException>()
                        {
                            @Override
                            public Promise<UserCommandResult> invoke(
                                    List<CommandNdefMessageProvider> items)
                            {
                                return commandTarget.executeCommandAsync(
                                        session,
                                        internalUser,
                                        items,
                                        command,
                                        cancellationToken);
                            }
                        };

                // The first send covers every provider from createCommandNdef. Commands that allow
                // an asynchronous response continue with queryAsyncResponse; the others return the
                // first result as it is.
                return
                        Async.firstAsync(() -> commandExecutor.invoke(ndefResult.getNdefMessages()))
                        .continueAsyncOnUi(new Func1<UserCommandResult, Promise<UserCommandResult>, Exception>() {
                            @Override
                            public Promise<UserCommandResult> invoke(UserCommandResult userCommandResult) throws Exception {

                                if (command.isAllowAsyncResponse())
                                {
                                    return queryAsyncResponse(
                                        session,
                                        cryptArtifacts,
                                        commandExecutor,
                                        userCommandResult);
                                }
                                else
                                {
                                    return Async.PromiseFromResult(userCommandResult);
                                }
                            }
                       }).continueOnUi(new Func1<UserCommandResult, CryptArtifactsAndUserCommandResult, Exception>() {
                            @Override
                            public CryptArtifactsAndUserCommandResult invoke(UserCommandResult userCommandResult)
                                    throws Exception
                            {
                                return new CryptArtifactsAndUserCommandResultImpl(
                                        cryptArtifacts,
                                        userCommandResult);
                            }
                        });
            }
        });
    }

    /**
     * Polls the lock while the latest user result carries AsyncResponseData. Each round wraps a
     * GetAsyncResponseCommand with the stored correlator through createCommandNdefMessages, using
     * the session's current public state and the same artifacts. It sends the messages with
     * commandExecutor and stores the new result. The first result with any other response data
     * ends the loop and is returned.
     */
    private Promise<UserCommandResult> queryAsyncResponse(
            final Session session,
            final CryptArtifacts cryptArtifacts,
            final Func1<List<CommandNdefMessageProvider>, Promise<UserCommandResult>, RuntimeException> commandExecutor,
            UserCommandResult commandResult)
    {
        final Holder<UserCommandResult> lastCommandResultHolder = new Holder<>(commandResult);

        return Async.loopAsync(() ->
            {
                // Checked before every round, starting with the initial result, so an initial
                // result without asynchronous data returns unchanged and nothing is sent.
                if (!(lastCommandResultHolder.value.getResponseData()
                        instanceof AsyncResponseData))
                {
                    return Async.PromiseFromResult(LoopResult.Break);
                }

                final List<CommandNdefMessageProvider> result;
                try
                {
                    AsyncResponseData asyncResponseData =
                            (AsyncResponseData)lastCommandResultHolder.value.getResponseData();
                    // The correlator from the previous answer identifies which pending response is
                    // requested.
                    GetAsyncResponseCommand command =
                            new GetAsyncResponseCommand(
                                    null,
                                    asyncResponseData.getCorrelator(),
                                    1000);

                    result = createCommandNdefMessages(
                            session.getPublicState().getLockMode() == 1,
                            session.getPublicState().getProtocolVersion(),
                            cryptArtifacts,
                            command,
                            session.getPublicState().getRevocationListSerialNumber());
                }
                catch (Exception e)
                {
                    // Building the polling messages can fail; the loop then fails with that
                    // exception.
                    return Async.PromiseFromException(e);
                }

                return Async.firstAsync(() -> commandExecutor.invoke(result))
                        .continueOnUi(new Func1<UserCommandResult, UserCommandResult, Exception>()
                {
                    @Override
                    public UserCommandResult invoke(UserCommandResult userCommandResult)
                            throws Exception
                    {
                        // Only the holder matters. asConst discards this continuation's value and
                        // turns every completed round into Continue.
                        lastCommandResultHolder.value = userCommandResult;
                        return null;
                    }
                }).asConst(LoopResult.Continue);
            })
        .continueOnUi(new Func1<Void, UserCommandResult, Exception>()
        {
            @Override
            public UserCommandResult invoke(Void aVoid)
                    throws Exception
            {
                return lastCommandResultHolder.value;
            }
        });
    }

    /**
     * Only BindingError triggers an action: the provider is told to invalidate this user's
     * artifacts. The artifacts are read synchronously from their promise, which
     * executeCommandAsyncInner already waited on before this result existed. A failure while
     * reading them is rethrown unchecked.
     */
    private void processUserCommandResult(
            CryptArtifactsProvider cryptArtifactsProvider,
            UserCryptArtifacts userCryptArtifacts,
            UserCommandResult userCommandResult)
    {
        if (userCommandResult == null
                || userCommandResult.getUserCommandResultCode() == null)
        {
            return;
        }

        switch (userCommandResult.getUserCommandResultCode())
        {
            case BindingError:
                try
                {
                    cryptArtifactsProvider.invalidateCryptArtifacts(
                            userCryptArtifacts.getUser(),
                            userCryptArtifacts.getCryptArtifactsPromise().getResult().get().getCryptArtifacts());
                }
                catch (AsyncException e)
                {
                    throw new RuntimeException(e);
                }
                break;
        }
    }

    /**
     * Maps the final code to the event that closes the interaction. Ok is completed, both
     * unauthorized codes are completed-unauthorized, and every other code, including NothingToDo
     * and LockCommunicationError, is completed-with-error.
     */
    private ControlEvent.EventType getControlEventType(CommandResult commandResult)
    {
        switch (commandResult.getCommandResultCode())
        {
            case Ok:
                return ControlEvent.EventType.UserInteractionCompleted;

            case Unauthorized:
            case Unauthorized_NotYetValid:
                return ControlEvent.EventType.UserInteractionCompletedUnauthorized;

            default:
                return ControlEvent.EventType.UserInteractionCompletedWithError;
        }
    }

    /**
     * Sends one fault-tolerant message holding the control event record. When hasMoreRecords is
     * set and the protocol version is 8 or higher, a GetPushRecords command follows it. Exceptions
     * thrown while building or starting the send are logged and become a completed promise, so the
     * caller's loop ends normally.
     */
    private Promise<Void> sendControlEventAsync(
            Session session,
            CommandProtocolManager.CommandTarget commandTarget,
            ControlEvent.EventType eventType,
            boolean hasMoreRecords,
            CancellationToken cancellationToken)
    {
        try
        {
            // Sized for the control event plus the optional GetPushRecords command.
            List<byte[]> records = new ArrayList<>(2);

            byte[] controlEventEncoded = CodecUtils.Serialize(
                    new ControlEventCodec(),
                    new ControlEvent(eventType));

            TapkeyRecord controlEventRecord = new TapkeyRecord(
                    RecordType.ControlEvent,
                    controlEventEncoded);

            records.add(CodecUtils.SerializeRecord(controlEventRecord));

            if (hasMoreRecords && session.getPublicState().getProtocolVersion() >= 8)
            {
                records.add(CodecUtils.SerializeRecord(
                        createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
            }

            return commandTarget.executeCommandAsync(
                    session,
                    null,
                    Collections.<CommandNdefMessageProvider>singletonList(identity(records, true)),
                    null,
                    cancellationToken)
                    .asVoid();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Couldn't send control event " + eventType + ".", e);
            return Async.PromiseFromResult(null);
        }
    }
    
    /**
     * Builds a plain GetPushRecords command record for the given protocol version. The control
     * event, the push-record provider and the completed-records query all use it.
     */
    private TapkeyRecord createGetPushRecordsCommandRecord(int targetFwVersion)
            throws ProtocolException
	{
		Command command = new GetPushRecordsCommand(null);
		byte[] commandBytes = CodecUtils.Serialize(new CommandCodec(targetFwVersion), command);
		return new TapkeyRecord(RecordType.Command, commandBytes);
	}
    
    /**
     * Returns null when the provider has no push packages for the lock. Otherwise it returns one
     * fault-tolerant provider that sends every stored record, followed by a GetPushRecords command
     * if the session reports more completed push records. Its confirmCommand hands confirmation to
     * the provider, which in the default cache provider deletes the stored packages.
     */
    private List<CommandNdefMessageProvider> createPushRecordCommands(
    		Session session,
    		final CryptArtifactsProvider cryptArtifactsProvider)
    		throws ProtocolException
    {
    	final List<PushPackage> pushRecords = cryptArtifactsProvider.getPushRecords(session.getPublicState().getId());
	    if (pushRecords != null && pushRecords.size() != 0)
        {
	        return Collections.<CommandNdefMessageProvider>singletonList(
	                new CommandNdefMessageProvider()
	            {
	                @Override
	                public List<byte[]> getCommandMessageRecords(Session session, Integer maxCommandTime)
	                        throws Exception
	                {
	                    List<byte[]> result = new ArrayList<>();

	                    // Records are sent in stored order as the raw bytes each package holds.
	                    for (PushPackage pushRecord : pushRecords){
	                    	result.add(pushRecord.getRecord());
	                    }

	                    // This check uses the session passed when the records are requested, which
	                    // shadows the session given to createPushRecordCommands.
	                    if (session.isHasMoreCompletedPushRecords())
	                    {
	                    	result.add(CodecUtils.SerializeRecord(
	                    			createGetPushRecordsCommandRecord(
	                    					session.getPublicState().getProtocolVersion())
	                    	));
	                    }

	                    return result;
	                }

	                @Override
	                public boolean isSendFaultTolerant()
	                {
	                    return true;
	                }

	                @Override
	                public void confirmCommand()
	                {
	                    // Confirmation goes to the provider that supplied the records, with the
	                    // lock id from the session given at creation.
	                    cryptArtifactsProvider.confirmPushRecords(session.getPublicState().getId());
	                }

	                @Override
	                public Object parseResponses(List<? extends Entity> responses)
	                {
	                    return null;
	                }

					@Override
					public CertificateStore getCertificateStore() {
						return null;
					}
	            });
        }

        return null;
    }
    
    /**
     * Asks the lock for completed push records only on a bidirectional session that reports more
     * of them, and repeats after each Ok answer. A non-null iteration counts the repetitions
     * against MAX_PRE_COMMAND_QUERY_ITERATIONS: starting at 0, the first Ok gives 1, which reaches
     * the limit and stops. A null iteration repeats until an answer is not Ok or the session no
     * longer reports more records.
     */
    private Promise<Void> queryCompletedPushRecordsFromLock(
    		final CommandTarget commandTarget,
    		final Session session,
    		final Integer iteration,
    		final CancellationToken cancellationToken)
    {
    	if (session.isBiDirectional() && session.isHasMoreCompletedPushRecords())
        {
	        CommandNdefMessageProvider getPushRecordsCommand = new CommandNdefMessageProvider()
	        {
                @Override
                public List<byte[]> getCommandMessageRecords(Session session, Integer maxCommandTime)
                        throws Exception
                {
                    return Collections.singletonList(CodecUtils.SerializeRecord(
                    		createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
                }

                @Override
                public boolean isSendFaultTolerant()
                {
                    return false;
                }

                @Override
                public void confirmCommand()
                {
                	// Nothing to do
                }

				@Override
				public CertificateStore getCertificateStore() {
					return null;
				}

				@Override
                public Object parseResponses(
                		List<? extends Entity> responses)
                {
                    return null;
                }
            };

            return commandTarget.executeCommandAsync(session, null, Collections.<CommandNdefMessageProvider>singletonList(getPushRecordsCommand), null, cancellationToken)
	    		.continueAsyncOnUi(new Func1<UserCommandResult, Promise<Void>, Exception>()
			    {
	    			@Override
	    			public Promise<Void> invoke(UserCommandResult userCommandResult)
                            throws Exception
                    {
	    				// An answer other than Ok ends the querying quietly with a completed
	    				// promise.
	    				if (userCommandResult.getUserCommandResultCode() == UserCommandResultCode.Ok)
			    		{
	    					Integer nextIteration = null;
	    					if (iteration != null)
			    			{
			    				nextIteration = iteration + 1;

		    					if (nextIteration >= MAX_PRE_COMMAND_QUERY_ITERATIONS)
		    					{
		    						return Async.PromiseFromResult(null);
		    					}
			    			}

    						// The recursion passes the advanced count, or keeps null so the
    						// repetition stays uncapped.
    						return queryCompletedPushRecordsFromLock(commandTarget, session, nextIteration, cancellationToken);
			    		}

    					return Async.PromiseFromResult(null);
                    }
			    });
        }

		return Async.PromiseFromResult(null);
    }

    /**
     * Pairs the artifacts a message list was built for with that list; the artifacts are null for
     * messages built without them.
     */
    private class CryptArtifactsAndNdefMessagesImpl implements CryptArtifactsAndNdefMessages
    {
        private final CryptArtifacts cryptArtifacts;
        private final List<CommandNdefMessageProvider> ndefMessages;

        public CryptArtifactsAndNdefMessagesImpl(CryptArtifacts cryptArtifacts, List<CommandNdefMessageProvider> ndefMessages)
        {
            this.cryptArtifacts = cryptArtifacts;
            this.ndefMessages = ndefMessages;
        }

        @Override
        public CryptArtifacts getCryptArtifacts()
        {
            return cryptArtifacts;
        }

        @Override
        public List<CommandNdefMessageProvider> getNdefMessages()
        {
            return ndefMessages;
        }
    }

    /**
     * Pairs a user's result with the artifacts it ran with, or null. analyzeUserAsyncResult reads
     * the grant from these artifacts.
     */
    private class CryptArtifactsAndUserCommandResultImpl
            implements CryptArtifactsAndUserCommandResult
    {
        private final CryptArtifacts cryptArtifacts;
        private final UserCommandResult userCommandResult;

        public CryptArtifactsAndUserCommandResultImpl(
                CryptArtifacts cryptArtifacts,
                UserCommandResult userCommandResult)
        {
            this.cryptArtifacts = cryptArtifacts;
            this.userCommandResult = userCommandResult;
        }

        @Override
        public CryptArtifacts getCryptArtifacts()
        {
            return cryptArtifacts;
        }

        @Override
        public UserCommandResult getUserCommandResult()
        {
            return userCommandResult;
        }
    }

    /**
     * Resolves a key reference to the artifacts' symmetric key only when it matches the artifacts'
     * own key reference byte for byte. Without artifacts, or for any other reference, it returns
     * null.
     */
    private CertificateStore getCertificateStoreForCryptArtifacts(
            final CryptArtifacts cryptArtifacts)
    {
        return new CertificateStore()
        {
            @Override
            public SymmetricKey readSymmetricKey(byte[] keyRefEncoded)
            {
                if (cryptArtifacts == null)
                {
                    return null;
                }

                if (!Arrays.equals(cryptArtifacts.getKey().getKeyRef(), keyRefEncoded))
                {
                    return null;
                }

                SymmetricKey symmetricKey = cryptArtifacts.getKey();

                if (symmetricKey == null)
                {
                    return null;
                }

                return symmetricKey;
            }
        };
    }

}
