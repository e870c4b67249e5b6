/*
 * Describes a Bluetooth advertising format identified by a fixed 16-bit service UUID, optionally
 * restricted to one domain id. The parser from getAdvertisingParser walks the advertising elements
 * and returns the lock data of the first service-data element that carries that UUID, the wanted
 * domain and zero flag bits. The scan filter uses the 16-bit UUID, and the GATT service config is
 * built once in the static initializer and shared.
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

public class TapkeyBleAdvertisingFormatV2 implements TapkeyBleAdvertisingFormat {

    public static final int TapkeyServiceUuid = 0xfd5e;
    private static final String TapkeyServiceUuid16bitStr = BleUuidUtils.toString(TapkeyServiceUuid);
    private static final String TapkeyBaseUuid = "6e65742e-7470-6b79-2e53-6d6172745779";
    private static final int CHARACTERISTIC_IDFRAGMENT_P2C = 0x0002;
    private static final int CHARACTERISTIC_IDFRAGMENT_C2P = 0x0003;
    private static final TapkeyBleGattServiceConfig serviceConfig;

    static {
        // The service UUID is the 16-bit id expanded to 128 bits, while both characteristic UUIDs
        // come from the separate base UUID with fragments 0x0002 and 0x0003.
        String serviceUuid = BleUuidUtils.expandTo128BitUuid(TapkeyServiceUuid);

        String serviceUuid128P2C =
                BleUuidUtils.expand16BitTo128BitUuid(
                        TapkeyBaseUuid, BleUuidUtils.toString(CHARACTERISTIC_IDFRAGMENT_P2C));

        String serviceUuid128C2P =
                BleUuidUtils.expand16BitTo128BitUuid(
                        TapkeyBaseUuid, BleUuidUtils.toString(CHARACTERISTIC_IDFRAGMENT_C2P));

        serviceConfig = new TapkeyBleGattServiceConfig(serviceUuid, serviceUuid128C2P, serviceUuid128P2C);
    }

    // Domain id to filter for; null accepts any domain.
    private final Func<Integer, RuntimeException> domainIdGetter;

    private static final byte BLE_GAP_AD_TYPE_SERVICE_DATA = 0x16;

    public TapkeyBleAdvertisingFormatV2(Integer domainId) {
        this(() -> domainId);
    }

    public TapkeyBleAdvertisingFormatV2(Func<Integer, RuntimeException> domainIdGetter) {
        this.domainIdGetter = domainIdGetter;
    }

    private TapkeyAdvertisingData parseAdvertisingData(final byte[] advertisingData, Integer domainId) {
        ByteBuffer data = ByteBuffer
                .wrap(advertisingData)
                .order(ByteOrder.LITTLE_ENDIAN);

        // Same element walk as the version 1 format: a length byte covers type and payload, and
        // the loop ends on a length below 1 or one that runs past the data.
        while (data.remaining() > 2) {
            int length = data.get();
            if (length < 1)
                break;

            int dataType = data.get();

            int originalPos = data.position();

            final int offset = length - 1;

            if (offset > data.remaining())
                break;

            data.limit(originalPos + offset);

            // The first service-data element that passes every check is returned at once; failing
            // elements are skipped.
            if (dataType == BLE_GAP_AD_TYPE_SERVICE_DATA) {
                byte[] serviceData = parseServiceData(data, domainId);

                if (serviceData != null) {
                    return new TapkeyAdvertisingData(serviceData);
                }
            }

            // Move on & restore limit
            data.position(originalPos + offset);
            // Widening after the move is valid because the new position already equals the current
            // limit.
            data.limit(data.capacity());
        }

        return null;
    }

    private static byte[] parseServiceData(ByteBuffer data, Integer domainId) {
        int originalLimit = data.limit();

        // Needs 2 bytes of service id, 1 metadata byte, 2 bytes of domain id and at least one lock
        // data byte: 6 in all.
        if (data.remaining() < 2 + 1 + 2 + 1) {
            return null;
        }

        try {

            // Read little-endian and masked to unsigned, so bytes 5E FD give 0xfd5e.
            final int serviceId = data.getShort() & 0xffff;
            if (serviceId != TapkeyServiceUuid) {
                return null;
            }

            final byte metadata = data.get();

            // Also little-endian and unsigned, 0 to 65535, the same range getAdvertisingParser
            // enforces on the wanted id.
            final int domainIdInData = data.getShort() & 0xffff;

            if (domainId != null && domainIdInData != domainId) {
                return null;
            }

            // Bits 0 and 1 of the metadata are flags; any set flag rejects the element.
            final byte flags = (byte) (metadata & 0x3);

            if (flags != 0x0) {
                return null;
            }

            // Bits 4 to 7 hold the length minus one, giving 1 to 16 bytes; example: metadata 0x30
            // gives flags 0 and length 4, while bits 2 and 3 are ignored.
            final byte lockDataLength = (byte) (((metadata & 0xf0) >> 4) + 1);

            if (lockDataLength > data.remaining()) {
                return null;
            }

            // Same layout as the version 1 partial data: byte 0 holds the length, byte 1 stays
            // zero, and the lock data starts at index 2.
            final byte[] lockData = new byte[2 + lockDataLength];
            lockData[0] = lockDataLength;
            data.get(lockData, 2, lockDataLength);
            return lockData;
        } finally {
            // Ensure restore, no matter what happens above
            data.limit(originalLimit);
        }
    }

    // --------------------------------------------------------------------------------
    @Override
    public TapkeyBleAdvertisingParser getAdvertisingParser() {
        // Checked once when the parser is created; a value outside 0 to 65535 throws
        // IllegalArgumentException, and the parser keeps the checked value.
        final Integer domainId = domainIdGetter.invoke();

        if (domainId != null) {
            // Unsigned max
            final int maxDomainId = 0xffff;

            if (domainId < 0 || domainId > maxDomainId) {
                throw new IllegalArgumentException();
            }
        }

        return v -> parseAdvertisingData(v, domainId);
    }

    @Override
    public List<ScanFilter> getScanFilters() {
        // Filters on the 16-bit service UUID only, so every domain passes the scan and domain
        // filtering happens in the parser.
        return Collections.singletonList(new ScanFilter(null, TapkeyServiceUuid16bitStr));
    }

    @Override
    public List<TapkeyBleGattServiceConfig> getServiceConfigs() {
        // Every call returns the same static config.
        return Collections.singletonList(serviceConfig);
    }
}
