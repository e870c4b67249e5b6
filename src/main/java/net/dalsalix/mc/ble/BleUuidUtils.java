package net.dalsalix.mc.ble;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

/**
 * UUID helpers. Results are lowercase, as Android reports UUIDs: characteristic UUIDs are
 * compared case-sensitively. A 16-bit value goes into hex digits 4..7 of a 128-bit base, as in
 * the Bluetooth base UUID (0xfd5e gives 0000fd5e-0000-1000-8000-00805f9b34fb).
 */
public class BleUuidUtils {

    private static final String BLUETOOTH_BASE_UUID = "00000000-0000-1000-8000-00805f9b34fb";

    private BleUuidUtils() {
    }

    /**
     * Four lowercase hex digits, e.g. 0x0002 gives "0002".
     */
    public static String toString(int uuid16) {
        return String.format(Locale.ROOT, "%04x", uuid16 & 0xffff);
    }

    public static String expand16BitTo128BitUuid(String baseUuid128, String uuid16) {
        String base = baseUuid128.toLowerCase(Locale.ROOT);
        return base.substring(0, 4) + uuid16.toLowerCase(Locale.ROOT) + base.substring(8);
    }

    public static String expandTo128BitUuid(int uuid16) {
        return expand16BitTo128BitUuid(BLUETOOTH_BASE_UUID, toString(uuid16));
    }

    /**
     * The 16 bytes of a 128-bit UUID, most significant first.
     */
    public static byte[] getBytes(String uuid128) {
        UUID uuid = UUID.fromString(uuid128);
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }
}
