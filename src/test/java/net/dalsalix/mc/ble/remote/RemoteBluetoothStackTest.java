/*
 * Tests RemoteBluetoothStack, which reaches Bluetooth devices through a gateway endpoint, against
 * a StandInGateway that wraps one StandInLock configured with LOCK_ADDRESS and PHYSICAL_LOCK_ID.
 * Each test gets a fresh gateway and a stack that setUp has already connected. tearDown cancels
 * the shared token, runs two seconds of main-looper work, and then closes the gateway. The tests
 * cover three things in turn: scanning, one full command exchange followed by its disconnect
 * frame, and how a connect behaves while another device object holds the lock.
 */
package net.dalsalix.mc.ble.remote;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestSupport.await;

import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.ble.BleLockCommunicatorImpl;
import net.dalsalix.mc.ble.BleLockScannerImpl;
import net.dalsalix.mc.ble.ConnectionLostException;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.remote.model.GapCConnectRequest;
import net.dalsalix.mc.ble.remote.model.GapCDisconnectRequest;
import net.dalsalix.mc.ble.remote.model.GapCFrame;
import net.dalsalix.mc.relay.OkHttpWebSocketFactory;
import net.dalsalix.mc.time.ServerClockImpl;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInGateway;
import standin.StandInLock;
import standin.StandInSettings;

/** RemoteBluetoothStack against the stand-in gateway, with the stand-in lock behind it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteBluetoothStackTest {

    private static final String LOCK_ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String PHYSICAL_LOCK_ID = "BAARIjNE"; // 04 00 11 22 33 44
    /**
     * The scanner and the communicator are both built from this one format, so discovery and the
     * later connection read advertisements the same way.
     */
    private static final TapkeyBleAdvertisingFormat FORMAT = new TapkeyBleAdvertisingFormatBuilder()
            .addV1Format("6e65742e-7470-6ba0-0000-060601810057").addV2Format(22356).build();

    private StandInGateway gateway;
    private RemoteBluetoothStack stack;
    /**
     * One source per test instance; its token goes to stack.connect, and tearDown requests
     * cancellation on it.
     */
    private final CancellationTokenSource cts = new CancellationTokenSource();

    @Before
    public void setUp() throws Exception {
        StandInSettings.Lock settings = new StandInSettings.Lock();
        settings.physicalLockId = PHYSICAL_LOCK_ID;
        settings.bluetoothAddress = LOCK_ADDRESS;
        gateway = new StandInGateway(new StandInLock(settings));
        // "PHONE" is the sender name given to the stack; the second test expects it as the sender
        // of the disconnect frame.
        stack = new RemoteBluetoothStack(gateway.getEndpoint(), new OkHttpWebSocketFactory(), "PHONE");
        // The stack is connected before every test; only the third test builds a second stack that
        // never connects.
        stack.connect(5000, cts.getToken());
    }

    @After
    public void tearDown() throws Exception {
        cts.requestCancellation();
        // Idling the looper lets work posted after the cancellation run before the gateway goes
        // away underneath it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        gateway.close();
    }

    @Test
    public void scanFindsTheLockTheGatewayAdvertises() throws Exception {
        BleLockScannerImpl scanner = new BleLockScannerImpl(stack, FORMAT);
        // The foreground scan must be running while discoverLockAsync waits for an advertisement
        // carrying the lock id.
        ObserverRegistration scan = scanner.startForegroundScan();

        // With CancellationTokens.None, only the 5000 timeout can end the wait if the lock is
        // never seen.
        BleLock lock = await(scanner.discoverLockAsync(PHYSICAL_LOCK_ID, 5000, CancellationTokens.None));
        scan.close();

        assertEquals(LOCK_ADDRESS, lock.getBluetoothAddress());
    }

    @Test
    public void commandGetsTheLocksResponseAndClosingSendsTheDisconnectRequest() throws Exception {
        // As the program does: the lock is found first (frames flow only once the gateway's socket is open).
        BleLockScannerImpl scanner = new BleLockScannerImpl(stack, FORMAT);
        ObserverRegistration scan = scanner.startForegroundScan();
        String address = await(scanner.discoverLockAsync(PHYSICAL_LOCK_ID, 5000, CancellationTokens.None)).getBluetoothAddress();
        scan.close();
        // The communicator's server clock is fed by Date::new, so it reads the phone's own time.
        BleLockCommunicatorImpl communicator = new BleLockCommunicatorImpl(stack, FORMAT, new ServerClockImpl(Date::new));
        // The request is one Command record holding a serialized GetPublicStateCommand with no
        // argument.
        TapkeyRecord getPublicState = new TapkeyRecord(RecordType.Command,
                CodecUtils.Serialize(new CommandCodec(32), new GetPublicStateCommand(null)));

        // The lambda sends the single record over the TLCP link and returns what it decodes; the
        // first entity is expected to be a Response.
        List<Entity> answer = await(communicator.executeCommandAsync(address, PHYSICAL_LOCK_ID,
                tlcp -> tlcp.transceiveAsync(Collections.singletonList(getPublicState), null, CancellationTokens.None),
                CancellationTokens.None));

        Response response = (Response) answer.get(0);
        assertEquals(StandInLock.OK, response.getResponseCode());
        // The lock reports its id as the raw bytes behind PHYSICAL_LOCK_ID.
        assertArrayEquals(new byte[] {4, 0, 0x11, 0x22, 0x33, 0x44}, ((PublicState) response.getExtraData()).getId());

        // The link was closed: the gateway gets the disconnect request for the handle the connect opened.
        String handle = null;
        boolean disconnectRequested = false;
        // Polls up to 200 times, 5 ms apart, which is about one second, because the disconnect may
        // reach the gateway after the command's promise has resolved. Each pass rescans every
        // received frame, so the handle is taken from the latest connect request before any
        // disconnect is matched against it.
        for (int i = 0; i < 200 && !disconnectRequested; i++) {
            Thread.sleep(5);
            for (GapCFrame frame : gateway.getReceivedFrames()) {
                if (frame instanceof GapCConnectRequest) {
                    handle = frame.getConnectionHandle();
                }
                // The |= keeps the flag true once it is set. While no connect request has been
                // seen, handle is null and equals never matches.
                disconnectRequested |= frame instanceof GapCDisconnectRequest && frame.getConnectionHandle().equals(handle)
                        && "PHONE".equals(frame.getSender()) && LOCK_ADDRESS.equals(frame.getReceiver());
            }
        }
        assertTrue("no disconnect request reached the gateway", disconnectRequested);
    }

    @Test
    public void aConnectRefusedWhileTheLockIsTakenCanBeTriedAgain() throws Exception {
        // This stack never calls connect, so it has no socket to send frames over.
        RemoteBluetoothStack offline = new RemoteBluetoothStack(gateway.getEndpoint(), new OkHttpWebSocketFactory(), "PHONE");
        GenericAsyncBluetoothDevice first = offline.getBluetoothDevice(LOCK_ADDRESS), second = offline.getBluetoothDevice(LOCK_ADDRESS);
        // The first connect is left pending on purpose, so that it still holds the lock when the
        // second attempt is made.
        Promise<Void> firstConnect = first.connectAsync();
        assertThrows(IllegalStateException.class, () -> await(second.connectAsync())); // first holds the lock
        assertThrows(ConnectionLostException.class, () -> await(firstConnect));         // no socket: its request can't go out
        // The order matters here: the retry gets ConnectionLostException instead of
        // IllegalStateException only because firstConnect has already failed and released the
        // lock.
        assertThrows(ConnectionLostException.class, () -> await(second.connectAsync())); // the lock is free again, and no connect pends
    }
}
