package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.GroupInfos;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.DynamicCommand;

import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.nfc.NdefConnection;

/**
 * Executes commands on a connected lock.
 */
public interface CommandExecutionFacade {

    /**
     * Progress of a firmware upload.
     */
    interface FirmwareUpgradeProgress {

        /**
         * The number of chunks confirmed by the lock; an interrupted upload can resume from here.
         */
        int getNofChunksCompleted();

        /**
         * The fraction of the firmware transferred, from 0 to 1.
         */
        Float getProgress();

        /**
         * Whether the upload is complete and activation has started.
         */
        boolean hasActivationStarted();
    }

    /**
     * Binds the lock to the given owner through the backend.
     */
    Promise<SyncLockCommandResult> bindLockAsync(
            String contextKey,
            String ownerId,
            TlcpConnection connection,
            boolean forceRebind,
            Integer timeoutMs,
            Action1<Float, RuntimeException> syncProgress,
            CancellationToken cancellationToken);

    /**
     * Sends a rebind command to the lock.
     */
    Promise<RebindCommand.ResponseData> bindLockLocalAsync(TlcpConnection connection, CancellationToken cancellationToken);

    /**
     * Changes the lock's admin mode; without artifacts the users' keys sign the command.
     */
    Promise<CommandResult> changeAdminModeAsync(
            TlcpConnection connection,
            CryptArtifacts adminModeArtifacts,
            TkLockMode adminMode,
            AdminModeOperationType operationType,
            CancellationToken cancellationToken);

    /**
     * Deactivates the lock's admin mode.
     */
    Promise<CommandResult> deactivateAdminModeAsync(TlcpConnection connection, CancellationToken cancellationToken);

    /**
     * Executes a custom command, unauthenticated or in owner mode, signed with the users' keys.
     */
    Promise<CommandResult> executeCustomCommandAsync(
            TlcpConnection connection,
            boolean executeUnauthenticated,
            int groupId,
            int commandId,
            byte[] commandData,
            CancellationToken cancellationToken);

    /**
     * Executes a signed custom command.
     */
    Promise<CommandResult> executeCustomCommandSignedAsync(
            TlcpConnection connection,
            int groupId,
            int commandId,
            byte[] commandData,
            CancellationToken cancellationToken);

    /**
     * Executes a custom command unsigned; fails unless the lock answers OK.
     */
    Promise<Void> executeCustomCommandSimpleAsync(
            TlcpConnection connection,
            boolean executeUnauthenticated,
            int groupId,
            int commandId,
            byte[] commandData,
            CancellationToken cancellationToken);

    /**
     * Executes a command signed with the users' keys.
     */
    Promise<CommandResult> executeStandardCommandAsync(TlcpConnection connection, Command command, CancellationToken cancellationToken);

    /**
     * Executes a command built for each set of crypt artifacts, signed with the users' keys.
     */
    Promise<CommandResult> executeStandardCommandAsync(TlcpConnection connection, DynamicCommand command, CancellationToken cancellationToken);

    /**
     * Queries the custom command descriptors of the lock.
     */
    Promise<GetCustomCommandsDescriptorCommand.ResponseData> getCustomCommandDescriptorsAsync(
            TlcpConnection connection,
            CancellationToken cancellationToken);

    /**
     * Queries the group infos of the lock.
     */
    Promise<GroupInfos> queryGroupInfosAsync(TlcpConnection connection, CancellationToken cancellationToken);

    /**
     * Queries the public state of the lock.
     */
    Promise<PublicStateInfo> queryPublicStateAsync(TlcpConnection connection, CancellationToken cancellationToken);

    /**
     * Sets the lock's time to the phone's time plus the given offset.
     */
    Promise<CommandResult> setLockTimeAsync(TlcpConnection connection, long offsetMs, CancellationToken cancellationToken);

    /**
     * Exchanges push records with the lock without executing a command.
     */
    Promise<CommandResult.CommandResultCode> syncLockOfflineAsync(TlcpConnection connection, CancellationToken cancellationToken);

    /**
     * Synchronizes the lock with the backend.
     */
    Promise<SyncLockCommandResult> syncLockOnlineAsync(
            String contextKey,
            TlcpConnection connection,
            Integer timeoutMs,
            Action1<Float, RuntimeException> syncProgress,
            CancellationToken cancellationToken);

    /**
     * Triggers the lock.
     */
    Promise<CommandResult> triggerLockAsync(TlcpConnection connection, CancellationToken cancellationToken);

    /**
     * Sends an unbind command to the lock.
     */
    Promise<CommandResult> unbindLockLocalAsync(TlcpConnection connection, CancellationToken cancellationToken);

    /**
     * Unbinds the lock through the backend.
     */
    Promise<SyncLockCommandResult> unbindLockOnlineAsync(
            TlcpConnection connection,
            Integer timeoutMs,
            Action1<Float, RuntimeException> syncProgress,
            CancellationToken cancellationToken);

    /**
     * Uploads the firmware to the lock, starting after the given number of chunks, and activates
     * it.
     */
    Promise<Void> upgradeFirmware(
            TlcpConnection connection,
            FirmwarePackage firmwarePackage,
            int nofChunksCompleted,
            Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
            CancellationToken cancellationToken);

    /**
     * Uploads the firmware to the lock, starting after the given number of chunks, without
     * activating it.
     */
    Promise<Void> uploadFirmware(
            TlcpConnection connection,
            FirmwarePackage firmwarePackage,
            int nofChunksCompleted,
            Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
            CancellationToken cancellationToken);

    /**
     * Resolves once the NFC tag can no longer be read.
     */
    Promise<Void> waitForTagLost(NdefConnection ndefConnection, CancellationToken cancellationToken);

    /**
     * Resolves once the lock no longer answers.
     */
    Promise<Void> waitForTagLost(TlcpConnection connection, CancellationToken cancellationToken);
}
