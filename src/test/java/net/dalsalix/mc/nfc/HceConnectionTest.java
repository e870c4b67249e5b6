package net.dalsalix.mc.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testutil.TestSupport.await;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBackend;
import standin.StandInHceReader;
import standin.StandInLock;
import standin.StandInSettings;
import testutil.TestSupport;

/** The phone as the card: a lock's reader opens a TLCP session over APDUs and the app's command runs on it. */
@RunWith(RobolectricTestRunner.class)
public class HceConnectionTest {

    private StandInBackend backend;

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    @Test
    public void readerOpensSessionAndCommandRunsOnIt() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        TapkeyServiceFactory factory = TestSupport.factoryBuilder(backend.getBaseUri()).build();
        StandInSettings.Lock lockSettings = backend.getSettings().locks.get(0);
        List<TlcpConnection> sessions = new ArrayList<>();
        List<PublicStateInfo> states = new ArrayList<>();

        TapkeyHceConnectionHandler handler = factory.getHceConnectionHandlerFactory().create(tlcp -> {
            sessions.add(tlcp);
            return factory.getCommandExecutionFacade().queryPublicStateAsync(tlcp, CancellationTokens.None)
                    .continueOnUi(state -> {
                        states.add(state);
                        return null;
                    });
        });
        StandInHceReader reader = new StandInHceReader(handler::transceiveAsync, new StandInLock(lockSettings));

        // The phone's opening message, then the command; the reader is released afterwards.
        assertEquals(2, (int) await(reader.readAsync(TapkeyHceConnectionHandler.AID)));
        assertEquals(TransportChannel.NFC_HCE, sessions.get(0).getTransportChannel());
        assertArrayEquals(Base64.decode(lockSettings.physicalLockId), states.get(0).getPublicState().getId());
    }
}
