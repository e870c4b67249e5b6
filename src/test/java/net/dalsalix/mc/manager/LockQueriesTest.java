package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.PublicStateInfo;

import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.utils.Base64;

import org.junit.Test;

/** Unsigned queries and the custom commands. */
public class LockQueriesTest extends LockCommandTestBase {

    @Test
    public void queriesThePublicState() throws Exception {
        // A distinctive version shows that the reported value comes from the lock's settings.
        settings.fwVersionInt = 7;
        PublicStateInfo info = onLock(c -> facade.queryPublicStateAsync(c, CancellationTokens.None));

        // The public state returns the raw id bytes while the settings keep the id Base64-encoded,
        // so the bytes are encoded before comparing.
        assertEquals(settings.physicalLockId, Base64.encodeToString(info.getPublicState().getId()));
        assertEquals(Long.valueOf(7), info.getPublicState().getFwVersionInt());
        assertEquals("SI-1", info.getPublicState().getModelName());
        // The lock's clock skew is measured against the server's time, learnt from the backend's Date header.
        assertNotNull(info.getQueriedAt().getServerTime());
        // assertSame, not assertEquals: once the server time is known, the best time is that very
        // object.
        assertSame(info.getQueriedAt().getServerTime(), info.getQueriedAt().getBestTime());
    }

    @Test
    public void queriesTheGroupInfos() throws Exception {
        assertEquals(1, onLock(c -> facade.queryGroupInfosAsync(c, CancellationTokens.None)).getGroupInfos().length);
    }

    @Test
    public void readsTheCustomCommandDescriptors() throws Exception {
        GetCustomCommandsDescriptorCommand.ResponseData data =
                onLock(c -> facade.getCustomCommandDescriptorsAsync(c, CancellationTokens.None));

        List<CustomCommandDescriptor> commands = data.getCommands();
        assertEquals(1, data.getCommandsSerial());
        assertEquals(CustomCommandDescriptor.CustomCommandType.OwnerMode, commands.get(0).getType());
        assertEquals("Beep", commands.get(1).getTitle());
        assertEquals(2, commands.get(1).getCommandNo());
    }

    @Test
    public void executesUnauthenticatedAndOwnerModeCustomCommands() throws Exception {
        byte[] data = {5};
        // true selects an unauthenticated command; 3 and 2 reappear in the lock's record as "3/2",
        // and the data byte reaches the lock unchanged.
        assertEquals(CommandResult.CommandResultCode.Ok, onLock(c -> facade.executeCustomCommandAsync(
                c, true, 3, 2, data, CancellationTokens.None)).getCommandResultCode());
        assertEquals("Unauthenticated 3/2", lock.lastCustomCommand);
        assertArrayEquals(data, lock.lastCustomCommandData);

        // false switches the same call to an owner-mode command, recorded as "OwnerMode 3/1".
        assertEquals(CommandResult.CommandResultCode.Ok, onLock(c -> facade.executeCustomCommandAsync(
                c, false, 3, 1, data, CancellationTokens.None)).getCommandResultCode());
        assertEquals("OwnerMode 3/1", lock.lastCustomCommand);
    }

    @Test
    public void executesASignedCustomCommand() throws Exception {
        // The signed variant has no mode flag and is recorded as "Signed 4/1".
        assertEquals(CommandResult.CommandResultCode.Ok, onLock(c -> facade.executeCustomCommandSignedAsync(
                c, 4, 1, new byte[] {9}, CancellationTokens.None)).getCommandResultCode());
        assertEquals("Signed 4/1", lock.lastCustomCommand);
    }

    @Test
    public void simpleCustomCommandGoesUnsignedAndFailsUnlessTheLockAnswersOk() throws Exception {
        // The result is not checked: returning without an exception already means the lock
        // answered OK.
        onLock(c -> facade.executeCustomCommandSimpleAsync(c, true, 0, 2, new byte[] {1}, CancellationTokens.None));
        assertEquals("Unauthenticated 0/2", lock.lastCustomCommand);

        try {
            // Owner-mode commands need the key outside admin mode; unsigned, the lock refuses them.
            onLock(c -> facade.executeCustomCommandSimpleAsync(c, false, 0, 1, null, CancellationTokens.None));
            fail();
        } catch (ProtocolException e) {
            // The record still shows the earlier command, so the refused one never ran on the
            // lock.
            assertEquals("Unauthenticated 0/2", lock.lastCustomCommand);
        }
    }
}
