package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.utils.DynamicCommand;

import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

/**
 * Runs commands on a lock with the crypt artifacts of the users, exchanges push records and
 * builds the records sent to the lock.
 */
public interface CommandProtocolManager
{
    /**
     * Sends records to a lock and turns its answers into a user result.
     */
    interface CommandTarget
    {
        /**
         * Sends the records of every provider, in order, and resolves with the outcome of the
         * last one; resolves with null when the providers are null.
         */
        Promise<CommandResult.UserCommandResult> executeCommandAsync(
                Session session,
                InternalUser user,
                List<CommandNdefMessageProvider> ndefMessageProviders,
                Command command,
                CancellationToken cancellationToken);
    }

    /**
     * Supplies the serialized records of one exchange and reads the lock's answers.
     */
    interface CommandNdefMessageProvider
    {
        /**
         * Builds the serialized records; called again for every re-send after an expired nonce.
         */
        List<byte[]> getCommandMessageRecords(Session session, Integer maxCommandTime) throws Exception;

        /**
         * The store that decrypts the answers, or null for plain answers only.
         */
        CertificateStore getCertificateStore();

        /**
         * Extracts the response data from the lock's answers.
         */
        Object parseResponses(List<? extends Entity> responses);

        /**
         * Called once the whole exchange succeeded.
         */
        void confirmCommand();

        /**
         * Whether each record is sent in a message of its own.
         */
        boolean isSendFaultTolerant();
    }

    /**
     * Supplies the crypt artifacts and push records used to talk to a lock.
     */
    interface CryptArtifactsProvider
    {
        List<UserCryptArtifacts> getUserCryptArtifacts(
                byte[] lockId,
                Long rclSerialNumber,
                Session session,
                CancellationToken cancellationToken);

        /**
         * Called when the push records of the lock were delivered.
         */
        void confirmPushRecords(byte[] lockId);

        /**
         * Called when the lock rejected the artifacts with a binding error.
         */
        void invalidateCryptArtifacts(InternalUser internalUser, CryptArtifacts cryptArtifacts);

        /**
         * The push records waiting for the lock; null or empty when there are none.
         */
        List<PushPackage> getPushRecords(byte[] lockId);
    }

    /**
     * The crypt artifacts of one user, or of the device when the user is null.
     */
    class UserCryptArtifacts
    {
        private final InternalUser user;
        private final Promise<CryptArtifactsResult> cryptArtifactsPromise;

        public UserCryptArtifacts(InternalUser user, Promise<CryptArtifactsResult> cryptArtifactsPromise)
        {
            this.user = user;
            this.cryptArtifactsPromise = cryptArtifactsPromise;
        }

        public InternalUser getUser()
        {
            return user;
        }

        public Promise<CryptArtifactsResult> getCryptArtifactsPromise()
        {
            return cryptArtifactsPromise;
        }

        /**
         * The artifacts found, or null; nothingNew marks artifacts already tried by an earlier
         * provider.
         */
        public static class CryptArtifactsResult
        {
            private final CryptArtifacts cryptArtifacts;
            private final boolean nothingNew;

            public CryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean nothingNew)
            {
                this.cryptArtifacts = cryptArtifacts;
                this.nothingNew = nothingNew;
            }

            public CryptArtifacts getCryptArtifacts()
            {
                return cryptArtifacts;
            }

            public boolean isNothingNew()
            {
                return nothingNew;
            }
        }
    }

    interface CryptArtifactsAndUserCommandResult
    {
        CryptArtifacts getCryptArtifacts();

        CommandResult.UserCommandResult getUserCommandResult();
    }

    interface CryptArtifactsAndNdefMessages
    {
        CryptArtifacts getCryptArtifacts();

        List<CommandNdefMessageProvider> getNdefMessages();
    }

    CryptArtifactsAndNdefMessages createCommandNdef(
            PublicState publicState,
            Command command,
            InternalUser user,
            CryptArtifacts cryptArtifacts,
            boolean isLastProvider)
            throws CommandExecutionException;

    /**
     * The providers for ordinary commands: the cached keys first, then keys from the backend.
     */
    List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider();

    /**
     * A provider offering only the given artifacts.
     */
    List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(CryptArtifacts cryptArtifacts);

    TapkeyRecord createSimpleCommandRecord(int targetFwVersion, Command command) throws ProtocolException;

    /**
     * Delivers the stored push records and collects the lock's completed push records.
     */
    Promise<Void> syncLockAsync(
            CommandTarget commandTarget,
            Session session,
            List<CryptArtifactsProvider> cryptArtifactsProviders,
            CancellationToken cancellationToken);

    /**
     * Runs the command with the artifacts of each provider until one succeeds.
     */
    Promise<CommandResult> executeCommandAsync(
            CommandTarget commandTarget,
            Session session,
            DynamicCommand dynamicCommand,
            List<CryptArtifactsProvider> cryptArtifactsProviders,
            CancellationToken cancellationToken);
}
