/*
 * Checks how lock answers and failures map to CommandResult codes. It uses onLock and the fields
 * inherited from LockCommandTestBase: facade, settings, lock with its triggerCount, backend,
 * factory and app. Each test changes one lock setting or backend value, runs a command through
 * onLock, and checks the result code. Where relevant, it also checks the last user result code or
 * that the lock never triggered.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.CommandResult.CommandResultCode;
import com.zallevo.mobile.model.CommandResult.UserCommandResult.UserCommandResultCode;
import com.zallevo.mobile.tlcp.commands.DefaultTriggerLockCommandBuilder;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;

import org.junit.Test;

/** How the lock's answers and the failures on the way end up in the command result. */
public class CommandOutcomesTest extends LockCommandTestBase {

    /**
     * onLock supplies the connection c and returns the command result once the promise resolves.
     */
    private CommandResult trigger() throws Exception {
        return onLock(c -> facade.triggerLockAsync(c, CancellationTokens.None));
    }

    /**
     * Takes the last user result; an empty list would throw IndexOutOfBoundsException.
     */
    private static UserCommandResultCode userCode(CommandResult result) {
        List<CommandResult.UserCommandResult> users = result.getUserCommandResults();
        return users.get(users.size() - 1).getUserCommandResultCode();
    }

    @Test
    public void aUserWithoutAKeyIsUnauthorized() throws Exception {
        // With the grant withdrawn the phone has no key, so a triggerCount of 0 shows that nothing
        // reached the lock's trigger.
        backend.withdrawGrant("grant-alice-front");
        CommandResult result = trigger();

        assertEquals(CommandResultCode.Unauthorized, result.getCommandResultCode());
        assertEquals(0, lock.triggerCount);
    }

    @Test
    public void aKeyTheLockRejectsIsUnauthorized() throws Exception {
        settings.key = "DwAOAA0ADAALAAoACQAIAA=="; // the backend now issues a key the lock does not hold
        CommandResult result = trigger();

        assertEquals(CommandResultCode.Unauthorized, result.getCommandResultCode());
        // The overall code and the last user result code both say Unauthorized.
        assertEquals(UserCommandResultCode.Unauthorized, userCode(result));
    }

    @Test
    public void aGrantNotYetValidIsReportedAsSuch() throws Exception {
        String tomorrow = Instant.now().plus(1, ChronoUnit.DAYS).toString();
        settings.validFrom = tomorrow;
        // The lock settings and the backend's grant get the same validFrom, one day ahead.
        backend.getSettings().grants.get(0).validFrom = tomorrow;

        CommandResult result = trigger();
        assertEquals(CommandResultCode.Unauthorized_NotYetValid, result.getCommandResultCode());
        assertEquals(UserCommandResultCode.UnauthorizedAtThisTime, userCode(result));
    }

    @Test
    public void aLockClockFarOffIsLockDateTimeInvalid() throws Exception {
        // 3650 × 24 × 3600 × 1000 = 315,360,000,000 ms, far beyond int range, so the 3650L literal
        // makes the product long.
        settings.clockOffsetMs = -3650L * 24 * 3600 * 1000; // before the key's validFrom by the lock's clock
        assertEquals(CommandResultCode.LockDateTimeInvalid, trigger().getCommandResultCode());
    }

    @Test
    public void aBindingErrorDropsTheKey() throws Exception {
        // The cast gives access to the crypt-artifact cache, which the public key manager does not
        // expose.
        InternalKeyManager keys = (InternalKeyManager) factory.getKeyManager();
        InternalUser alice = new InternalUser(ALICE, backend.getMobileIds(ALICE).get(0), null);
        trigger();
        // The first trigger fills the cache, so the null check below shows that the entry was
        // removed.
        assertNotNull(keys.getCryptArtifactsFromCache(alice, settings.physicalLockId));

        // An unbound lock answers with BindingError, and the phone then drops its cached key for
        // that lock.
        settings.bound = false;
        CommandResult result = trigger();

        assertEquals(UserCommandResultCode.BindingError, userCode(result));
        assertNull(keys.getCryptArtifactsFromCache(alice, settings.physicalLockId));
    }

    @Test
    public void anAsyncResponseIsPolledForTheResult() throws Exception {
        // With asyncResponses set, the lock answers later, and the custom data {7, 7} must come
        // back as the response data.
        settings.asyncResponses = true;
        byte[] data = {7, 7};
        CommandResult result = onLock(c -> facade.executeStandardCommandAsync(c,
                new DefaultTriggerLockCommandBuilder().setCustomCommandData(data).build(), CancellationTokens.None));

        assertEquals(CommandResultCode.Ok, result.getCommandResultCode());
        assertEquals(1, lock.triggerCount);
        assertArrayEquals(data, (byte[]) result.getResponseData());
    }

    @Test
    public void anUnassembledLockIsLockNotFullyAssembled() throws Exception {
        settings.assembled = false;
        assertEquals(CommandResultCode.LockNotFullyAssembled, trigger().getCommandResultCode());
    }

    @Test
    public void aJammedLockIsJammed() throws Exception {
        settings.jammed = true;
        assertEquals(CommandResultCode.Jammed, trigger().getCommandResultCode());
    }

    @Test
    public void activatingWithoutAnUploadIsNothingToDo() throws Exception {
        CommandResult result = onLock(c -> facade.executeStandardCommandAsync(c,
                new ActivateFirmwareCommand(null, new byte[40]), CancellationTokens.None));
        assertEquals(CommandResultCode.NothingToDo, result.getCommandResultCode());
    }

    @Test
    public void protocolVersionsOutsideSixTo255AreRefusedWithoutSending() throws Exception {
        // 5 is below the accepted range of six to 255, and 256 is above it. triggerCount stays 0
        // across both attempts.
        settings.protocolVersion = 5;
        assertEquals(CommandResultCode.LockVersionTooOld, trigger().getCommandResultCode());
        settings.protocolVersion = 256;
        assertEquals(CommandResultCode.LockVersionTooYoung, trigger().getCommandResultCode());
        assertEquals(0, lock.triggerCount);
    }

    @Test
    public void aLinkLostOnTheWayIsALockCommunicationError() throws Exception {
        CommandResult result = onLock(c -> {
            // Takes the last BluetoothGatt opened for the lock's address and signals its
            // disconnection before the trigger is sent.
            List<BluetoothGatt> gatts = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()
                    .getRemoteDevice(settings.bluetoothAddress)).getBluetoothGatts();
            shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(settings.bluetoothAddress);
            return facade.triggerLockAsync(c, CancellationTokens.None);
        });
        assertEquals(CommandResultCode.LockCommunicationError, result.getCommandResultCode());
    }

    @Test
    public void aKeyThePhoneCannotUseIsATechnicalError() throws Exception {
        settings.key = "AAECAwQ="; // 5 bytes: no AES key
        // The result is TechnicalError, and triggerCount stays 0, because no command is sent with
        // an unusable key.
        assertEquals(CommandResultCode.TechnicalError, trigger().getCommandResultCode());
        assertEquals(0, lock.triggerCount);
    }
}
