/*
 * Describes a Bluetooth advertising format keyed to a 128-bit service UUID supplied by a getter.
 * The parser from getAdvertisingParser walks advertising data as length-type-payload elements. It
 * accepts a packet only when a 128-bit UUID list contains the configured UUID and a manufacturer
 * element carries version-1 lock data, and it returns that lock data. Scan filters and GATT
 * service configs are built from the same UUID, the two characteristic UUIDs being formed by
 * inserting 16-bit fragments into it. The getter is read anew for each filter, config or parser
 * request, while each parser keeps the UUID it was created with.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.ble.ScanFilter;
import com.zallevo.mobile.ble.TapkeyAdvertisingData;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingParser;
import com.zallevo.mobile.ble.TapkeyBleGattServiceConfig;
import com.zallevo.mobile.utils.Func;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import net.dalsalix.util.BitConverter;

/**
 * Format V1, header + 128-bit service UUID + manufacturer data.
 */
public class TapkeyBleAdvertisingFormatV1 implements TapkeyBleAdvertisingFormat {

    // 16-bit fragments that are put into the service UUID to form the characteristic UUIDs
    private static final int CHARACTERISTIC_IDFRAGMENT_P2C = 0x0002;
    private static final int CHARACTERISTIC_IDFRAGMENT_C2P = 0x0003;

    /**
     * Invoked by each public method at call time; a parser keeps the value read when it was
     * created.
     */
    private final Func<String, RuntimeException> serviceUuidGetter;

    // --------------------------------------------------------------------------------
    // Advertising

    // GAP advertising data types
    private static final byte BLE_GAP_AD_TYPE_COMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS = (byte)0x07;
    private static final byte BLE_GAP_AD_TYPE_INCOMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS = (byte)0x06;
    /**
     * (byte)0xff is -1; dataType is read with the same sign extension, so the switch still matches
     * it.
     */
    private static final byte BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA = (byte)0xff;

    //-------------------------------------------------------------------------
    public TapkeyBleAdvertisingFormatV1(String serviceUuid)
    {
        // Wraps a fixed UUID in a getter that returns it on every call.
        this(() -> serviceUuid);
    }

    //-------------------------------------------------------------------------
    public TapkeyBleAdvertisingFormatV1(Func<String, RuntimeException> serviceUuidGetter)
    {
        this.serviceUuidGetter = serviceUuidGetter;
    }

    //-------------------------------------------------------------------------
    private TapkeyBleGattServiceConfig buildServiceConfig(String serviceUuid) {
        // Each characteristic UUID is the service UUID with a 16-bit fragment put in by
        // expand16BitTo128BitUuid: 0x0002 for P2C and 0x0003 for C2P.
        String serviceUuid128P2C =
                BleUuidUtils.expand16BitTo128BitUuid(
                        serviceUuid, BleUuidUtils.toString(CHARACTERISTIC_IDFRAGMENT_P2C));

        String serviceUuid128C2P =
                BleUuidUtils.expand16BitTo128BitUuid(
                        serviceUuid, BleUuidUtils.toString(CHARACTERISTIC_IDFRAGMENT_C2P));

        // The config takes the C2P UUID before the P2C UUID.
        return new TapkeyBleGattServiceConfig(serviceUuid, serviceUuid128C2P, serviceUuid128P2C);
    }

    //-------------------------------------------------------------------------
    private static boolean containsServiceUuid(ByteBuffer buffer, ByteBuffer serviceUuid) {
        // Compares the element in UUID-sized steps, narrowing the limit to one entry per step;
        // only whole entries count, so a 20-byte element with a 16-byte UUID is checked once.
        // Limit and position are left changed, and the caller resets them.
        int uuidSize = serviceUuid.capacity();
        for (int remaining = buffer.remaining(); remaining >= uuidSize; remaining -= uuidSize) {
            buffer.limit(buffer.position() + uuidSize);
            // compareTo compares the remaining bytes of both buffers without moving their
            // positions, so the shared UUID buffer can be reused across calls.
            if (buffer.compareTo(serviceUuid) == 0) return true;
            buffer.position(buffer.position() + uuidSize);
        }
        return false;
    }

    //-------------------------------------------------------------------------
    private static byte[] getTapkeyLockData(ByteBuffer data) {
        // header is 1 byte
        // bit 0..6: version
        // bit 7: if set, partial lock (manufacturer) data, otherwise all data
        byte header = data.get();
        final byte tapkeyLockAdvertisingVersion = 1;
        // Masking with 0x7f keeps bits 0..6, so headers 0x01 and 0x81 both give version 1; any
        // other version rejects the packet.
        byte version = (byte)(header & 0x7f);

        if (version != tapkeyLockAdvertisingVersion)
            return null;

        final boolean partialLockData = (header & 0x80) != 0;

        if (partialLockData)
        {
            // Partial data needs at least five bytes after the header.
            if (data.remaining() < 4 + 1)
                return null;

            // A leading zero byte is skipped; a non-zero one is stepped back over and kept.
            // Example: header 0x81 then 00 A B C D E gives [5, 0, A, B, C, D, E]; header 0x81 then
            // 07 A B C D gives [5, 0, 07, A, B, C, D].
            if (data.get() != 0) {
                data.position(data.position() - 1);
            }

            // Result layout: byte 0 holds the count of copied bytes, byte 1 stays zero, and the
            // bytes follow from index 2.
            byte[] partialLockId = new byte[2 + data.remaining()];
            partialLockId[0] = (byte) data.remaining();
            data.get(partialLockId, 2, data.remaining());

            return partialLockId;
        }
        else
        {
            // Full lock data is returned as the remaining bytes unchanged, without the length
            // prefix.
            byte[] lockData = new byte[data.remaining()];
            data.get(lockData);
            return lockData;
        }
    }

    //-------------------------------------------------------------------------
    private TapkeyAdvertisingData parseAdvertisingData(
            final byte[] advertisingData,
            ByteBuffer serviceUuid) {

        byte[] manufacturerSpecificData = null;
        boolean hasRequiredServiceUuid = false;
        // Each element is a length byte counting the type byte plus payload, then the type byte,
        // then length - 1 payload bytes; example: 0x11 0x07 followed by 16 UUID bytes gives offset
        // 16.
        ByteBuffer data = ByteBuffer.wrap(advertisingData).order(ByteOrder.LITTLE_ENDIAN);

        // Needs at least a length, a type and one more byte; a length byte of 0, or 0x80 and above
        // after sign extension, ends parsing, as does a length that runs past the data.
        while (data.remaining() > 2) {
            int length = data.get();
            if (length < 1)
                break;

            int dataType = data.get();

            int originalPos = data.position();

            final int offset = length - 1;

            if (offset > data.remaining())
                break;

            // The limit confines the helpers to this element's payload; afterwards it is widened
            // to capacity and the position moved to the next element, whatever the helper
            // consumed.
            data.limit(originalPos + offset);

            // Only the first manufacturer specific data element is used.
            switch (dataType) {
                case BLE_GAP_AD_TYPE_COMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
                case BLE_GAP_AD_TYPE_INCOMPLETE_LIST_OF_128BIT_SERVICE_CLASS_UUIDS:
                    if (!hasRequiredServiceUuid) {
                        hasRequiredServiceUuid = containsServiceUuid(data, serviceUuid);
                    }
                    break;
                case BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // A manufacturer element that yields null leaves the field null, so a later
                    // manufacturer element is still tried.
                    if (manufacturerSpecificData == null) {
                        manufacturerSpecificData = parseManufacturerSpecificData(data);
                    }
                    break;
                default:
                    break;
            }

            data.limit(data.capacity());
            data.position(originalPos + offset);
        }

        // Both parts are needed, found in any order; otherwise the packet is rejected with null.
        return (manufacturerSpecificData != null && hasRequiredServiceUuid)
                ? new TapkeyAdvertisingData(manufacturerSpecificData) : null;
    }

    //-------------------------------------------------------------------------
    private static byte[] parseManufacturerSpecificData(ByteBuffer data) {
        final int originalLimit = data.limit();

        // Needs 2 bytes of manufacturer code plus the header and at least one more byte.
        if (data.remaining() < 2 + 2) {
            return null;
        }

        // The first 2 bytes hold the manufacturer code
        try {
            data.getShort(); // --> the manufacturer code is ignored

            return getTapkeyLockData(data);
        } finally {
            // Whatever happens, make sure to restore the original limit in the source data
            data.limit(originalLimit);
        }
    }

    // --------------------------------------------------------------------------------

    @Override
    public TapkeyBleAdvertisingParser getAdvertisingParser() {
        // The UUID is read once here and the returned parser keeps it, so a change through the
        // getter needs a new parser.
        String serviceUuid = this.serviceUuidGetter.invoke();

        byte[] serviceUuid128Bytes = BleUuidUtils.getBytes(serviceUuid);
        // Advertising data carries the UUID in little-endian order
        BitConverter.reverse(serviceUuid128Bytes);
        // Its capacity sets the entry size checked in UUID list elements.
        ByteBuffer serviceUuidBuf = ByteBuffer.wrap(serviceUuid128Bytes);

        return v -> parseAdvertisingData(v, serviceUuidBuf);
    }

    @Override
    public List<ScanFilter> getScanFilters() {
        // Scan filter on the full service UUID, with no 16-bit UUID.
        return Collections.singletonList(new ScanFilter(serviceUuidGetter.invoke(), null));
    }

    @Override
    public List<TapkeyBleGattServiceConfig> getServiceConfigs() {
        // Builds a new config from the current UUID at each call.
        return Collections.singletonList(buildServiceConfig(serviceUuidGetter.invoke()));
    }
}
