/*
 * Checks the advertising parser, configured with one V1 service UUID and one V2 domain value,
 * against hand-built advertisement bytes. lockData parses a hex advertisement and returns the
 * extracted lock data as hex, or null when the parser rejects it. The V2 cases take the id from
 * 16-bit service data. The V1 cases need the service UUID before they take the manufacturer data.
 */
package net.dalsalix.mc.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zallevo.mobile.ble.TapkeyAdvertisingData;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingParser;

import java.util.HexFormat;

import org.junit.Test;

public class TapkeyBleAdvertisingFormatTest {

    /** As TapkeySdkWrapper.init builds it. */
    private final TapkeyBleAdvertisingParser parser = new TapkeyBleAdvertisingFormatBuilder()
            .addV1Format("6e65742e-7470-6ba0-0000-060601810057").addV2Format(22356).build().getAdvertisingParser();

    private String lockData(String advertisingHex) {
        TapkeyAdvertisingData data = parser.parse(HexFormat.of().parseHex(advertisingHex));
        // null marks a rejected advertisement, so assertNull checks for rejection.
        return data == null ? null : HexFormat.of().formatHex(data.getLockData());
    }

    @Test
    public void v2ServiceDataGivesTheLengthPrefixedIdOfTheConfiguredDomainOnly() {
        // The output puts a length prefix before the id bytes: four id bytes give 0400 then the
        // id, and one byte gives 0100aa.
        assertEquals("040011223344", lockData("020106" + "0a165efd30545711223344"));
        assertEquals("0100aa", lockData("020106" + "07165efd005457aa"));
        assertNull(lockData("020106" + "0a165efd30555711223344"));  // other domain
        assertNull(lockData("020106" + "0a165efd31545711223344"));  // flag bits set
        assertNull(lockData("020106" + "0a165efd70545711223344"));  // announces 8 id bytes, holds 4
        assertNull(lockData("020106" + "0a1600ff30545711223344"));  // other 16-bit service
    }

    @Test
    public void v1NeedsTheServiceUuidAndTakesTheManufacturerData() {
        // The 128-bit service UUID behind its length and type bytes, in over-the-air byte order:
        // the configured string's bytes reversed.
        String uuid = "1107" + "5700810106060000a06b70742e74656e";
        assertEquals("040011223344", lockData("020106" + uuid + "0affffff01040011223344"));
        // The UUID alone qualifies the advertisement; the leading flags structure is not required.
        assertEquals("050000112233aa", lockData(uuid + "0affffff810000112233aa"));  // partial: leading 00 skipped
        assertNull(lockData("020106" + "0affffff01040011223344"));                   // no service UUID
        assertNull(lockData(uuid.replace("5700", "5800") + "0affffff01040011223344")); // other service UUID
        assertNull(lockData(uuid + "0affffff02040011223344"));                       // version 2
        // A list length of 0x21 (33) holds the type byte and two 16-byte UUIDs, the configured one
        // followed by another. The configured UUID is still found.
        assertEquals("040011223344", lockData("2107" + uuid.substring(4) + "00".repeat(16) + "0affffff01040011223344")); // another UUID follows
    }
}
