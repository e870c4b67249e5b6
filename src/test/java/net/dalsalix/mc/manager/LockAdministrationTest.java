package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.TestSupport.await;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.manager.CommandExecutionFacade.FirmwareUpgradeProgress;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.FirmwarePackage;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;

import org.junit.Test;

/** Admin mode, local bind and unbind, the lock's time and firmware. */
public class LockAdministrationTest extends LockCommandTestBase {

    private static final CommandResult.CommandResultCode OK = CommandResult.CommandResultCode.Ok;

    @Test
    public void changesAdminModeWithGivenArtifactsAndDeactivatesItUnsigned() throws Exception {
        // Artifacts are queried up front for alice's first mobile id on this lock through the key
        // manager's internal interface, so the activation below is signed with exactly these.
        CryptArtifacts artifacts = await(((InternalKeyManager) factory.getKeyManager()).queryNewOrRenewCryptArtifactsAsync(
                ALICE, backend.getMobileIds(ALICE).get(0), settings.physicalLockId, null, null, CancellationTokens.None))
                .getCryptArtifacts();

        assertEquals(OK, onLock(c -> facade.changeAdminModeAsync(c, artifacts, TkLockMode.Admin, AdminModeOperationType.Activate,
                CancellationTokens.None)).getCommandResultCode());
        // The lock stores admin mode as 1 and normal mode as 0 in settings.lockMode; deactivation
        // takes no artifacts and is still accepted.
        assertEquals(1, settings.lockMode);

        assertEquals(OK, onLock(c -> facade.deactivateAdminModeAsync(c, CancellationTokens.None)).getCommandResultCode());
        assertEquals(0, settings.lockMode);
    }

    @Test
    public void changesAdminModeWithTheUsersKeys() throws Exception {
        // Null artifacts are accepted here too, so the facade takes the signing material from the
        // logged-in user's keys.
        assertEquals(OK, onLock(c -> facade.changeAdminModeAsync(c, null, TkLockMode.Admin, AdminModeOperationType.Activate,
                CancellationTokens.None)).getCommandResultCode());
        assertEquals(1, settings.lockMode);
    }

    @Test
    public void bindsAndUnbindsLocally() throws Exception {
        // Starts from an unbound lock so the bind step visibly changes settings.bound.
        settings.bound = false;
        RebindCommand.ResponseData rebind = onLock(c -> facade.bindLockLocalAsync(c, CancellationTokens.None));
        assertTrue(settings.bound);
        // The rebind response carries a 32-byte TAM signature.
        assertEquals(32, rebind.getTamSignature().length);

        assertEquals(OK, onLock(c -> facade.unbindLockLocalAsync(c, CancellationTokens.None)).getCommandResultCode());
        assertFalse(settings.bound);
    }

    @Test
    public void setsTheLocksTime() throws Exception {
        // 3_600_000 ms is one hour; the assertion below accepts an offset within 5_000 ms of it.
        assertEquals(OK, onLock(c -> facade.setLockTimeAsync(c, 3_600_000, CancellationTokens.None)).getCommandResultCode());
        assertEquals(3_600_000, settings.clockOffsetMs, 5_000);
    }

    /** The backend's package for the lock: version 2, 300 bytes in chunks of 128. */
    private FirmwarePackage firmwarePackage() throws Exception {
        return await(factory.getFirmwareManager().downloadFirmwareContentAsync(ALICE, settings.physicalLockId,
                backend.getSettings().firmwares.get(0).id, CancellationTokens.None));
    }

    @Test
    public void upgradesTheFirmwareChunkByChunkAndActivatesIt() throws Exception {
        FirmwarePackage pkg = firmwarePackage();
        List<FirmwareUpgradeProgress> progress = new ArrayList<>();

        // progress::add keeps every report in the order the facade sends them.
        onLock(c -> facade.upgradeFirmware(c, pkg, 0, progress::add, CancellationTokens.None));

        assertEquals(2, settings.fwVersionInt);
        assertEquals(4, progress.size()); // 300 bytes in chunks of 128, then activation
        // The third report is the last upload report: full progress and activation not yet
        // started; only the fourth marks activation.
        assertEquals(2, progress.get(2).getNofChunksCompleted());
        assertEquals(1.0f, progress.get(2).getProgress(), 0);
        assertFalse(progress.get(2).hasActivationStarted());
        assertTrue(progress.get(3).hasActivationStarted());
    }

    @Test
    public void uploadsTheFirmwareWithoutActivatingIt() throws Exception {
        FirmwarePackage pkg = firmwarePackage();

        // With no progress listener and no activation step, the version stays at 1 after the
        // upload.
        onLock(c -> facade.uploadFirmware(c, pkg, 0, null, CancellationTokens.None));
        assertEquals(1, settings.fwVersionInt);

        // The uploaded image is there: activating it later succeeds.
        assertEquals(OK, onLock(c -> facade.executeStandardCommandAsync(c,
                new ActivateFirmwareCommand(null, pkg.getContent().getFileDescriptor()), CancellationTokens.None)).getCommandResultCode());
        // Activating the uploaded image alone raises the version to the package's 2.
        assertEquals(2, settings.fwVersionInt);
    }

    /**
     * Returns the message of the RuntimeException the upgrade fails with; an upgrade that goes
     * through fails the test instead.
     */
    private String upgradeRefusal(FirmwarePackage pkg) throws Exception {
        try {
            onLock(c -> facade.upgradeFirmware(c, pkg, 0, null, CancellationTokens.None));
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        throw new AssertionError("upgrade accepted");
    }

    @Test
    public void refusesAPackageThatDoesNotFitTheLock() throws Exception {
        FirmwarePackage pkg = firmwarePackage();
        // A lock reporting a firmware type other than main rejects the package with a generic
        // message.
        settings.fwType = "radio";
        assertEquals("Invalid firmware package", upgradeRefusal(pkg));

        settings.fwType = "main";
        // With version 0 the refusal names the lock's version, and the version stays 0 because
        // nothing was activated.
        settings.fwVersionInt = 0;
        assertTrue(upgradeRefusal(pkg).startsWith("Lock FW version (0) too old"));
        assertEquals(0, settings.fwVersionInt);
    }
}
