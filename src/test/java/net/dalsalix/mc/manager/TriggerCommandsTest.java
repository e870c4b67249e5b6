package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.events.CommandExecutionEvent;
import com.zallevo.mobile.events.TriggerLockCommandEvent;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.CryptArtifactsMetaData;
import com.zallevo.mobile.tlcp.commands.DefaultTriggerLockCommandBuilder;

import net.dalsalix.mc.tlcp.model.TriggerLockCommand;

import org.junit.Test;

/** Triggering the lock, standard and dynamic commands, and the event each command publishes. */
public class TriggerCommandsTest extends LockCommandTestBase {

    @Test
    public void triggersTheLockAndPublishesTheEvent() throws Exception {
        CommandResult result = onLock(c -> facade.triggerLockAsync(c, CancellationTokens.None));

        assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
        assertEquals(1, lock.triggerCount);
        // The first published event is the trigger's; it is cast to read its lock id and outcome.
        CommandExecutionEvent event = (CommandExecutionEvent) events.get(0);
        assertTrue(event.is(TriggerLockCommandEvent.class));
        assertEquals(settings.physicalLockId, event.getPhysicalLockId());
        assertTrue(event.success());
    }

    @Test
    public void defaultTriggerCommandHandsItsCustomDataToTheLockAndBack() throws Exception {
        byte[] data = {0x11, 0x22, 0x33};
        // Custom data set on the builder reaches the lock, and the lock's echo comes back as the
        // response data.
        CommandResult withData = onLock(c -> facade.executeStandardCommandAsync(c,
                new DefaultTriggerLockCommandBuilder().setCustomCommandData(data).build(), CancellationTokens.None));
        assertEquals(CommandResult.CommandResultCode.Ok, withData.getCommandResultCode());
        assertArrayEquals(data, lock.lastTriggerCustomData);
        assertArrayEquals(data, (byte[]) withData.getResponseData());

        CommandResult without = onLock(c -> facade.executeStandardCommandAsync(c,
                new DefaultTriggerLockCommandBuilder().build(), CancellationTokens.None));
        assertEquals(CommandResult.CommandResultCode.Ok, without.getCommandResultCode());
        // Without custom data the lock records null and the response carries none; a triggerCount
        // of 2 counts both commands of this test.
        assertNull(lock.lastTriggerCustomData);
        assertNull(without.getResponseData());
        assertEquals(2, lock.triggerCount);
    }

    @Test
    public void dynamicCommandIsBuiltForTheKeyItIsSignedWith() throws Exception {
        CryptArtifactsMetaData[] seen = new CryptArtifactsMetaData[1];
        // The lambda receives the session and the metadata of the key used for signing, so the
        // command can depend on both; the one-element array carries the metadata out of the
        // lambda.
        CommandResult result = onLock(c -> facade.executeStandardCommandAsync(c, (session, meta) -> {
            seen[0] = meta;
            // Uses the session nonce as custom data, so the 16 bytes the lock records are that
            // nonce.
            return new TriggerLockCommand(null, session.getSessionNonce().getNonce());
        }, CancellationTokens.None));

        assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
        assertNotNull(seen[0]);
        assertEquals(16, lock.lastTriggerCustomData.length);
    }
}
